/*
 * Entity for a bound frame, stored in the xUtils table BindFrameModel and also Serializable.
 * Besides the frame's own avatar, id, canseeNum and remark, it carries the request side: user tel,
 * name and id, requested frame id and canseeNum, and user and frame avatars. It also holds a
 * birthday string and an int type. The accessors only copy values; nothing validates or links the
 * fields.
 */
package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

@Table(name = "BindFrameModel")
public class BindFrameModel extends EntityBase implements Serializable {

	/**
	 * ITEM and SECTION are plain int constants, 0 and 1, declared next to the type field; setType
	 * itself accepts any int.
	 */
	public static final int ITEM = 0;
	public static final int SECTION = 1;

	@Transient
	private static final long serialVersionUID = -7242539057100050309L;

	private String avatar;
	private long frameId;
	private String canseeNum;
	private String remark;


	/* 请求信息 */
	private String birthday;
	private String requestUserTel;
	private String requestUserName;
	/**
	 * The request ids are long, while the matching canseeNum and avatar fields are Strings.
	 * requestuserAvatar and requestframeAvatar keep their lower-case inner letters in their
	 * accessor names too.
	 */
	private long requestUserId;
	private long requestFrameId;
	private String requestCanseeNum;
	private String requestuserAvatar;
	private String requestframeAvatar;
	

	private int type;
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public long getRequestUserId() {
		return requestUserId;
	}

	public void setRequestUserId(long requestUserId) {
		this.requestUserId = requestUserId;
	}

	public String getRequestUserTel() {
		return requestUserTel;
	}

	public void setRequestUserTel(String requestUserTel) {
		this.requestUserTel = requestUserTel;
	}

	public String getRequestUserName() {
		return requestUserName;
	}

	public void setRequestUserName(String requestUserName) {
		this.requestUserName = requestUserName;
	}

	public long getRequestFrameId() {
		return requestFrameId;
	}

	public void setRequestFrameId(long requestFrameId) {
		this.requestFrameId = requestFrameId;
	}

	public String getRequestCanseeNum() {
		return requestCanseeNum;
	}

	public void setRequestCanseeNum(String requestCanseeNum) {
		this.requestCanseeNum = requestCanseeNum;
	}

	public String getRequestuserAvatar() {
		return requestuserAvatar;
	}

	public void setRequestuserAvatar(String requestuserAvatar) {
		this.requestuserAvatar = requestuserAvatar;
	}

	public String getRequestframeAvatar() {
		return requestframeAvatar;
	}

	public void setRequestframeAvatar(String requestframeAvatar) {
		this.requestframeAvatar = requestframeAvatar;
	}

}
