package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.List;

/**
 * One queued share, kept in the user database until all its files are uploaded.
 */
@Table(name = "UploadListModel")
public class UploadListModel extends EntityBase {

    /** System.currentTimeMillis() when the share was made; its files carry the same value */
    private String shareId;
    /** comma-joined frame ids */
    private String frameId;
    private String userId;
    private String remark;
    private String positionInfo;
    /** 0 picture, 1 voice, 2 video */
    private int type;
    /** seconds of voice or video */
    private int longTime;
    /** 0 uploading, 1 failed or paused, 2 done */
    private int status;
    /** loaded by shareId from the UploadFile table */
    @Transient
    private List<UploadFile> uploadFile;

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getFrameId() {
        return frameId;
    }

    public void setFrameId(String frameId) {
        this.frameId = frameId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPositionInfo() {
        return positionInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLongTime() {
        return longTime;
    }

    public void setLongTime(int longTime) {
        this.longTime = longTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<UploadFile> getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(List<UploadFile> uploadFile) {
        this.uploadFile = uploadFile;
    }
}
