/*
 * Serializable value holder for one frame and user pairing: frame and user ids, frameId1, a
 * numeric canseeNum, a telephone string, user and frame photo strings, and two remarks. Each field
 * has a plain getter and setter, with no checks.
 */
package com.velritor.smartframe.mobile.model;

import java.io.Serializable;

public class AVModel implements Serializable{

	/**
	 * The serialVersionUID is fixed so serialized copies stay readable after the class is
	 * recompiled. Changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -2124529834871059120L;
	private long frameId;
	private long userId;
	private long frameId1;
	/**
	 * canseeNum is a long here, while BindFrameModel and Friend hold it as a String, so copying it
	 * between these models needs a conversion.
	 */
	private long canseeNum;
	private String tel;
	private String userPhoto;
	private String framePhoto;
	private String remarkToApp;
	private String remarkToFrame;
	
	
	public long getFrameId() {
		return frameId;
	}
	public void setFrameId(long frameId) {
		this.frameId = frameId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getFrameId1() {
		return frameId1;
	}
	public void setFrameId1(long frameId1) {
		this.frameId1 = frameId1;
	}
	public long getCanseeNum() {
		return canseeNum;
	}
	public void setCanseeNum(long canseeNum) {
		this.canseeNum = canseeNum;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getUserPhoto() {
		return userPhoto;
	}
	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}
	public String getFramePhoto() {
		return framePhoto;
	}
	public void setFramePhoto(String framePhoto) {
		this.framePhoto = framePhoto;
	}
	public String getRemarkToApp() {
		return remarkToApp;
	}
	public void setRemarkToApp(String remarkToApp) {
		this.remarkToApp = remarkToApp;
	}
	public String getRemarkToFrame() {
		return remarkToFrame;
	}
	public void setRemarkToFrame(String remarkToFrame) {
		this.remarkToFrame = remarkToFrame;
	}
}
