/*
 * Fetches the user's frames from the server into a selectable list and returns the chosen ones to
 * the calling screen. onCreate reads the preselected ids and a caller tag, builds the list and a
 * confirm button that stays disabled until data arrives, then sends the request. The success
 * callback fills the adapter and marks the preselected rows, or shows the empty layout. Confirm
 * joins each selected row's label and frame id into comma-separated strings and finishes with
 * RESULT_OK. The login button sends the request again.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.SelectFrameAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.MyFriendsModel;
import com.velritor.smartframe.mobile.model.MyFriendsModel.MyFriend;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_select_frame)
public class SelectFrameActivity extends BaseActivity {

	@ViewInject(R.id.lv_select_frame)
	private ListView lvSelectFrame;
	@ViewInject(R.id.layout_empty)
	private RelativeLayout emptyLayout;
	@ViewInject(R.id.tv_empty)
	private TextView emptyToast;
	@ViewInject(R.id.pic_empty)
	private ImageView emptyTv;

	private SelectFrameAdapter adapter;
	private List<MyFriend> friends = new ArrayList<MyFriend>();
	/**
	 * Frame ids of the selected rows, each followed by a comma, appended by the confirm handler.
	 * The trailing comma is cut off before the value is returned.
	 */
	private StringBuilder idList = new StringBuilder();
	/**
	 * Chooses the class set on the result intent: "fromPicture", "fromVideo" or "fromVoice".
	 */
	private String comefrom;
	public static final int RESULT_SELECT_FRAME = 1;
	/**
	 * Ids from the caller, passed to the adapter after loading so those rows start out selected.
	 */
	private String selectIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initview; comefrom is read afterwards because it is used only when confirm
		// is tapped.
		selectIds=getIntent().getStringExtra("selectIds");
		initview();
		comefrom = getIntent().getStringExtra("comefrom");
		getFrameListRequest();
	}

	/**
	 * 初始化页面数据
	 * 
	 */
	private void initview() {
		setTitleContent(R.string.share_picture_select_frame);
		setRightBtnContent(R.string.sure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SparseBooleanArray selectMap = adapter
								.getSelectionMap();
						// A non-empty map does not guarantee any row is true, so remarkList is
						// also checked before the result is returned.
						if (selectMap.size() != 0) {
							StringBuilder remarkList = new StringBuilder();
							for (int i = 0; i < adapter.getCount(); i++) {
									// The label is the row's remark, or canseeNum when the remark
									// is empty. For example, rows 0 and 2 with remarks "Mom" and
									// "" and canseeNum 123 build "Mom,123,", which is sent as
									// "Mom,123".
									if (selectMap.get(i)) {
									remarkList.append(
											TextUtils.isEmpty(adapter.getItem(i)
													.getRemark()) ? adapter
													.getItem(i).getCanseeNum()
													: adapter.getItem(i)
															.getRemark()).append(
											",");
									idList.append(
											adapter.getItem(i).getFrameId())
											.append(",");
								}
							}
							if (remarkList.length() > 0) {
								Intent intent = new Intent();
								// For any other comefrom value no class is set, but the intent is
								// still returned as result data.
								if ("fromPicture"
										.equals(comefrom)) {
									intent.setClass(SelectFrameActivity.this,
											SharePictureActivity.class);
								} else if ("fromVideo"
										.equals(comefrom)) {
									intent.setClass(SelectFrameActivity.this,
											ShareVideoActivity.class);
								} else if("fromVoice"
										.equals(comefrom)){
									intent.setClass(SelectFrameActivity.this,
											ShareVoiceActivity.class);
								}
								// substring up to lastIndexOf(",") drops the trailing separator
								// from both strings.
								if (remarkList.length() > 0) {
									intent.putExtra("selectedFrame",
											remarkList.toString().substring(0,
													remarkList.lastIndexOf(",")));
									intent.putExtra("selectedFrameId",
											idList.toString().substring(0,
													idList.lastIndexOf(",")));
								}
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								// Reached when the map has entries but none is true.
								AlertToast.alert(R.string.toast_choose_jiabao);
								return;
							}

						} else {
							AlertToast.alert(R.string.toast_choose_jiabao);
							return;
						}
					}
				});
		// Stays disabled until a non-empty list loads, so confirm cannot run against an empty
		// adapter.
		topbarRightTv.setEnabled(false);
		
		adapter = new SelectFrameAdapter(this, friends);
		lvSelectFrame.setAdapter(adapter);

	}

	/**
	 * Sends the list request again, for example after an empty or failed load.
	 */
	@OnClick(R.id.btn_login)
	public void login(View v) {

		getFrameListRequest();
	}

	/**
	 * 获取数据
	 */
	private void getFrameListRequest() {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// Page 1 with a page size of 999 fetches the whole list in one request.
		params.addQueryStringParameter("type", "1");
		params.addQueryStringParameter("id", GlobalConfig.getInstance()
				.getUserModel().getId() + "");
		params.addQueryStringParameter("pageIndex", "1");
		params.addQueryStringParameter("pageSize", "999");
		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.frameservice.example/api/Frames/GetFriends",
				params, new HttpRequestCallBack<MyFriendsModel>(this,
						MyFriendsModel.class) {

					@Override
					public void updateSuccess(MyFriendsModel model) {
						hideWaitingDialog();
						// A null or empty list leaves confirm disabled and shows the empty layout
						// with its message instead of the list.
						List<MyFriend> list = model.getDataList();
						if (list != null && !list.isEmpty()) {
							adapter.addAll(list);	
							// Preselection is applied only after addAll, so the rows it marks
							// already exist.
							adapter.setSelectFrame(selectIds);
							adapter.notifyDataSetChanged();
							topbarRightTv.setEnabled(true);
							emptyLayout.setVisibility(View.GONE);
							lvSelectFrame.setVisibility(View.VISIBLE);
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
							emptyToast.setText(getText(R.string.empty_select_frame_toast));
							lvSelectFrame.setVisibility(View.GONE);
						}
					}
					@Override
                    public void onFailure(HttpException e, String errorMsg) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyToast.setText(getText(R.string.network_not_exist));
                        lvSelectFrame.setVisibility(View.GONE);
                        super.onFailure(e, errorMsg);
                    }

				});

	}
}
