package com.velritor.smartframe.mobile.model;

/**
 * Paging fields of a paged reply; each subclass adds its own dataList.
 */
public class PagesModel {

    private int pageIndex;
    private int pageSize;
    private int totalCount;

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
