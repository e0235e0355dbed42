/*
 * Same shape as FFFriendsModel: a paged list of FPFriend, a Friend subclass mapped to its own
 * xUtils table FPFriend, with Friend's columns and serialVersionUID value.
 */
package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.List;

public class FPFriendsModel  extends PagesModel{
	private List<FPFriend> dataList;

	public List<FPFriend> getDataList() {
		return dataList;
	}

	public void setDataList(List<FPFriend> dataList) {
		this.dataList = dataList;
	}
	
	
	
	
	@Table(name="FPFriend")
	public static class FPFriend extends Friend{
		@Transient
		private static final long serialVersionUID = -6053967319991520657L;}
	
	
}
