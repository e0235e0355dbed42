/*
 * Serializable friend record that FFFriend, FPFriend and MyFriend extend. It holds frame and user
 * ids, canseeNum, tel, hostId, avatar and remark with plain accessors; the subclasses supply the
 * table names.
 */
package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

public class Friend extends EntityBase implements Serializable {
	/**
	 * Friend, FFFriend and FPFriend declare the same serialVersionUID value; MyFriend uses a
	 * different one.
	 */
	@Transient
	private static final long serialVersionUID = -6053967319991520657L;
	private long frameId;
	private long userId;
	private String canseeNum;
	private String tel;
	/**
	 * hostId is a String, while frameId and userId are longs.
	 */
	private String hostId;
	private String avatar;
	private String remark;
	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	

	public long getFrameId() {
		return frameId;
	}

	public void setFrameId(long frameId) {
		this.frameId = frameId;
	}

	public String getCanseeNum() {
		return canseeNum;
	}

	public void setCanseeNum(String canseeNum) {
		this.canseeNum = canseeNum;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
