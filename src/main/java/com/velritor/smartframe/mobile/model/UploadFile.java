/*
 * Database row for one local file of a queued share: shareId links it to its UploadListModel, and
 * upload progress from 0 to 1 is kept on the row alongside the path and size.
 */
package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;

/**
 * One file of a queued share (UploadListModel, joined by shareId).
 */
@Table(name = "UploadFile")
public class UploadFile extends EntityBase {

    /**
     * Held as text to match the String shareId of UploadListModel; this class only sets it and has
     * no getter.
     */
    private String shareId;
    /** the upload key: a UUID plus the file's extension */
    private String fileName;
    /** local path */
    private String filePath;
    private long fileSize;
    /** 0..1 */
    private double progress;

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
