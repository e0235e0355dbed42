/*
 * Paged list of MyFriend, a Friend subclass stored in its own xUtils table MyFriend, with a
 * serialVersionUID that differs from Friend's.
 */
package com.velritor.smartframe.mobile.model;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.util.List;

public class MyFriendsModel  extends PagesModel{
	private List<MyFriend> dataList;

	public List<MyFriend> getDataList() {
		return dataList;
	}

	public void setDataList(List<MyFriend> dataList) {
		this.dataList = dataList;
	}
	
	@Table(name="MyFriend")
	public static class MyFriend extends Friend{
		@Transient
		private static final long serialVersionUID = 8899743410509241633L;}
}
