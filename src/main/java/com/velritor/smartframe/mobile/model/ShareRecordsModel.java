package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.List;

/**
 * One page of Frames/GetFrameCloud: the shares of one type.
 */
public class ShareRecordsModel extends PagesModel {

    private List<Records> dataList;

    public List<Records> getDataList() {
        return dataList;
    }

    public void setDataList(List<Records> dataList) {
        this.dataList = dataList;
    }

    /**
     * One share; the last page read is cached in the user database per type.
     */
    @Table(name = "Records")
    public static class Records extends EntityBase implements Serializable {
        @Transient
        private static final long serialVersionUID = 5240318893312950418L;
        /** 0 picture, 1 voice, 2 video */
        private int type;
        private long shareId;
        private long fileId;
        private String frameName;
        /** yyyy-MM-dd HH:mm:ss */
        private String shareTime;
        private String remark;
        private String positionInfo;
        /** ";"-joined for pictures */
        private String thumbUrl;
        /** ";"-joined for pictures; the local path of a video shared just now */
        private String fileName;
        /** ";"-joined for pictures */
        private String fileWebPath;
        /** ";"-joined for pictures */
        private String fileSize;
        /** seconds */
        private int longTime;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public long getShareId() {
            return shareId;
        }

        public void setShareId(long shareId) {
            this.shareId = shareId;
        }

        public long getFileId() {
            return fileId;
        }

        public void setFileId(long fileId) {
            this.fileId = fileId;
        }

        public String getFrameName() {
            return frameName;
        }

        public void setFrameName(String frameName) {
            this.frameName = frameName;
        }

        public String getShareTime() {
            return shareTime;
        }

        public void setShareTime(String shareTime) {
            this.shareTime = shareTime;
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

        public void setPositionInfo(String positionInfo) {
            this.positionInfo = positionInfo;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileWebPath() {
            return fileWebPath;
        }

        public void setFileWebPath(String fileWebPath) {
            this.fileWebPath = fileWebPath;
        }

        public String getFileSize() {
            return fileSize;
        }

        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }

        public int getLongTime() {
            return longTime;
        }

        public void setLongTime(int longTime) {
            this.longTime = longTime;
        }
    }
}
