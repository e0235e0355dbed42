/*
 * Answers each change to the upload list by loading from the database every UploadListModel whose
 * status is not 2. It sends that list and its size to the handler given at construction.
 */
package com.velritor.smartframe.mobile.utils.uploadmanager;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class UploadFileObserver extends ContentObserver {

	public static final String URI_UPLOAD_LIST = "content://com.velritor.smartframe.mobile/smartframe_mobile_upload/UploadListModel";

	private Handler mhandler;
	private DbUtils dbUtils;

	public UploadFileObserver(Handler uiHandler) {
		// Giving the handler to ContentObserver makes onChange, and with it the database query,
		// run on that handler's thread.
		super(uiHandler);
		this.mhandler = uiHandler;
		dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Once clearHanlder has nulled the handler, later changes are ignored.
		if (mhandler != null) {
			// If the query throws, this empty list is still sent with arg1 0. A null result leaves
			// arg1 at 0 and obj at null.
			List<UploadListModel> uploadRecordList = new ArrayList<UploadListModel>();
			try {
				uploadRecordList = dbUtils.findAll(Selector
						.from(UploadListModel.class).where("status", "!=", 2));
			} catch (DbException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			// clearHanlder removes pending messages by this same code.
			msg.what = 1024 * 1024;
			if (uploadRecordList != null) {
				msg.arg1 = uploadRecordList.size();
				msg.obj = uploadRecordList;
			}
			mhandler.sendMessage(msg);
		}
	}
	
	public void clearHanlder(){
		mhandler.removeMessages(1024*1024);
		mhandler = null;
	}
}
