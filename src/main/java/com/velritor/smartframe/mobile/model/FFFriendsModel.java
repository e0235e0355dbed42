/*
 * Paged result holding a list of FFFriend. FFFriend adds nothing to Friend except its own xUtils
 * table, FFFriend, so these rows are stored apart from the other friend lists.
 */
package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.List;

public class FFFriendsModel  extends PagesModel{
	private List<FFFriend> dataList;

	public List<FFFriend> getDataList() {
		return dataList;
	}

	public void setDataList(List<FFFriend> dataList) {
		this.dataList = dataList;
	}
	
	
	
	
	@Table(name="FFFriend")
	public static class FFFriend extends Friend{
		@Transient
		private static final long serialVersionUID = -6053967319991520657L;}
	
	
}
