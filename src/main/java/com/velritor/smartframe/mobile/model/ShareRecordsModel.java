package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.List;

/**
 * One page of Frames/GetFrameCloud: the shares of one type.
 */
public class ShareRecordsModel extends PagesModel {

    /**
     * Holds this page only. Further pages come from further requests.
     */
    private List<Records> dataList;

    public List<Records> getDataList() {
        return dataList;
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
        /**
         * The server's id for the share, separate from the database key.
         */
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

        public long getShareId() {
            return shareId;
        }

        public long getFileId() {
            return fileId;
        }

        public String getFrameName() {
            return frameName;
        }

        public String getShareTime() {
            return shareTime;
        }

        public String getRemark() {
            return remark;
        }

        public String getPositionInfo() {
            return positionInfo;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * Lets a local path stand in place of the server's name, as for a video shared just now.
         */
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileWebPath() {
            return fileWebPath;
        }

        public String getFileSize() {
            return fileSize;
        }

        public int getLongTime() {
            return longTime;
        }

        public void setLongTime(int longTime) {
            this.longTime = longTime;
        }
    }
}
