package com.velritor.smartframe.mobile.model;

/**
 * The base of a paged reply; each subclass adds its own dataList. The app reads none of the paging fields.
 */
public class PagesModel {
}
