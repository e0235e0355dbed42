/*
 * Lets the user pick target frames, choose up to nine pictures from the album or camera and add a
 * remark, then saves the share in the local database and queues it for upload. The picture grid is
 * backed by imageBitmapList, whose trailing placeholder tile opens the picker while fewer than
 * nine thumbnails exist. piclist and pathqueue hold the chosen paths beside it. The frame, album,
 * camera and gallery screens report back through onActivityResult, keyed by the request codes.
 * Sending runs CreateRecordTask, which on a background thread saves one record and one file row
 * per queued path under a shared time-based id, hands the record to UploadFileManager, and
 * finishes with RESULT_OK.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.SharePicAddAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.ScreenUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.utils.Utility;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileObserver;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@ContentView(R.layout.activity_share_picture)
public class SharePictureActivity extends BaseActivity implements OnItemClickListener{
	/**
	 * The album and camera screens both report under REQUESTCODE_SELECT_PICTURE, so their results
	 * go through the same "paths" handling in onActivityResult.
	 */
	private static final int REQUESTCODE_SELECT_FRAME = 1;
	private static final int REQUESTCODE_SELECT_PICTURE = 2;
	private static final int REQUESTCODE_DELETE=4;
	@ViewInject(R.id.add_pic_remark)
	private EditText addPicRemark;
	@ViewInject(R.id.tv_remark_num)
	private TextView tvRemarkNum;
	@ViewInject(R.id.main_gridView)
	private GridView gvSelectedPicture;
	/**
	 * Frame ids returned by SelectFrameActivity; while empty, the send button only shows a prompt.
	 */
	private String idList;
	/**
	 * Set on each send press and written to the record and to every file row so they share one id.
	 */
	private long shareId;
	/**
	 * Thumbnails in grid order, plus defaultAddBitmap as the last item while the grid holds fewer
	 * than nine thumbnails.
	 */
	private ArrayList<Bitmap> imageBitmapList;
	private Bitmap defaultAddBitmap;
	private SharePicAddAdapter adapter;
	/**
	 * Paths waiting to be saved as upload rows; createUploadFile empties it with poll.
	 */
	private Queue<String> pathqueue = new LinkedList<String>();
	private DbUtils dbUtils;
	private UploadListModel uploadListModel;
	private List<UploadFile> uploadFiles;
	/**
	 * Only the name generated for the most recent file is kept here.
	 */
	private String uploadKey;
	@ViewInject(R.id.tv_select_frame)
	TextView tvSelectFrame;
	/**
	 * Paths already picked, used to skip duplicate selections and handed to the gallery screen for
	 * viewing and deleting.
	 */
	private List<String> piclist=new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initview so the database is ready for the background task started by the
		// send button.
		dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
		this.initview();
	}

	private void initview() {
		// set title
		setTitleContent(R.string.share_picture_title);
		// Click back event
		topbarLeftImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemTool.hideSysKeyBoard(SharePictureActivity.this);
				Intent intent = new Intent();
				// Back from the top bar returns RESULT_OK with an empty intent, the same result
				// onKeyDown sets for the hardware back key.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// upload img
		setRightBtnContent(R.string.share_picture_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				shareId = System.currentTimeMillis();
				if (TextUtils.isEmpty(idList)) {
					AlertToast.alert(R.string.share_voice_select_frame);
				} else if(!pathqueue.isEmpty()){
					// The cellular prompt appears only when a network is up, it is not Wi-Fi, and
					// both GlobalConfig flags are set; otherwise the record is created at once.
					if(NetWorkUtil.isNetworkAvailable(SharePictureActivity.this) && !NetWorkUtil.isWifi(SharePictureActivity.this) && GlobalConfig.getInstance().isSwitchWifi() && GlobalConfig.getInstance().isNet3GStatus()){
						showNetDialog();
					} else {
						// A fresh model and list for each send, filled in by createUploadRecord
						// and createUploadFile.
						uploadListModel = new UploadListModel();
						uploadFiles = new ArrayList<UploadFile>();
						new CreateRecordTask().execute();
					}
				} else {
					AlertToast.alert(R.string.toast_choose_min_img);
				}			
			}
		});
		addPicRemark.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String remarkStr = s.toString();
				if (!TextUtils.isEmpty(remarkStr)) {
					// Shows the current length over 50, e.g. "hello" gives "5/50"; nothing here
					// stops longer input.
					tvRemarkNum.setText(remarkStr.length() + "/50");
				} else {
					tvRemarkNum.setText("0/50");
				}
			}
		});
		// initApp screen param
		ScreenUtils.initScreen(this);
		imageBitmapList = new ArrayList<Bitmap>();
		defaultAddBitmap = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.icon_share_picture_add));
		// The grid starts with the placeholder as its only tile, which onItemClick treats as the
		// add button.
		imageBitmapList.add(defaultAddBitmap);
		adapter = new SharePicAddAdapter(this, imageBitmapList);
		gvSelectedPicture.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		gvSelectedPicture.setOnItemClickListener(this);
	}

	@OnClick({ R.id.ll_select_frame })
	public void selectFrame(View view) {
		Intent intent = new Intent();
		intent.setClass(this, SelectFrameActivity.class);
		intent.putExtra("comefrom", "fromPicture");
		intent.putExtra("selectIds", idList);
		startActivityForResult(intent, REQUESTCODE_SELECT_FRAME);
	}

	private void showSelectDialog() {
		View mView = LayoutInflater.from(this).inflate(
				R.layout.dialog_fixphoto, null);
		// On Jelly Bean and older, 15dp of horizontal padding is added around the dialog content.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
		}
		((TextView)mView.findViewById(R.id.dialog_title_tv)).setText(R.string.title_choose_img);  
		TextView tvPhotoAlbum = (TextView) mView.findViewById(R.id.tv_dialog_select1);
		TextView tvPhotoGraph = (TextView) mView.findViewById(R.id.tv_dialog_select2);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);

		final Dialog dialog = new Dialog(SharePictureActivity.this, R.style.Base_Dialog);	
		dialog.setContentView(mView);
		tvPhotoAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhoto(REQUESTCODE_SELECT_PICTURE);
				dialog.dismiss();
			}
		});
		tvPhotoGraph.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Without a camera feature the dialog stays open and only
										// a toast is shown.
										if (checkCameraHardWare(getApplicationContext())) {
											Intent intent = new Intent(
													getApplicationContext(),
													MyCameraActivity.class);
											startActivityForResult(intent,
													REQUESTCODE_SELECT_PICTURE);
											dialog.dismiss();
										} else {
											AlertToast.alert(R.string.toast_camera_not_exist);
										}
									}
								});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void getPhoto(int requestCode) {
		Intent intent = new Intent(this, PhotoWallActivity.class);
		// Sends how many pictures are already chosen, leaving out the placeholder; e.g. three
		// thumbnails plus the add tile gives 4 - 1 = 3.
		intent.putExtra("selectCount", imageBitmapList.size() - 1);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are ignored for every request code.
		if (resultCode == RESULT_OK && data != null) {
			if (REQUESTCODE_SELECT_FRAME == requestCode) {
				String selectFrame = data.getStringExtra("selectedFrame");
				// idList is replaced even when the extra is missing, and the label then falls back
				// to the select-frame prompt.
				idList = data.getStringExtra("selectedFrameId");
				if(!TextUtils.isEmpty(selectFrame)){
					tvSelectFrame.setText(selectFrame);
				}else{
					tvSelectFrame.setText(R.string.share_voice_select_frame);
				}
			}else if(requestCode == REQUESTCODE_SELECT_PICTURE) {
					// Without a usable SD card the returned paths are only logged past and none
					// are added.
					if (!Utility.isSDcardOK()) {
						LogUtils.i("SD card is not avaiable/writeable right now.");
					} else {
						ArrayList<String> paths = data
								.getStringArrayListExtra("paths");
						if(paths!=null)
							for(String path:paths){
								// A path already in piclist is skipped, so picking the same
								// picture twice adds one thumbnail.
								if (!piclist.contains(path)) {
									// With nine items the add tile is swapped for the new
									// thumbnail, e.g. eight thumbnails plus the tile become nine
									// thumbnails and no tile; with nine thumbnails and no tile the
									// path gets no thumbnail and is not queued.
									if (imageBitmapList.size() >= 9) {
										if (imageBitmapList
												.contains(defaultAddBitmap)) {
											imageBitmapList
													.remove(defaultAddBitmap);
											imageBitmapList.add(FileUtils
													.getImageThumbnail(path,
															ScreenUtils.dp2px(76),
															ScreenUtils.dp2px(76)));
											pathqueue.offer(path);
										}
									} else {
										// Below nine items the tile is taken off, the thumbnail
										// appended and the tile put back, so it stays last.
										imageBitmapList.remove(defaultAddBitmap);
										imageBitmapList.add(FileUtils.getImageThumbnail(
												path, ScreenUtils.dp2px(76),
												ScreenUtils.dp2px(76)));
										imageBitmapList.add(defaultAddBitmap);
										pathqueue.offer(path);
									}
									piclist.add(path);
									adapter.notifyDataSetChanged();
								}
							}
					}
				} else if (requestCode == REQUESTCODE_DELETE) {
					String path = data.getStringExtra("path");
					int position = data.getIntExtra("position", 0);
					// The gallery returns the deleted path and its grid position; the position
					// indexes imageBitmapList directly.
					piclist.remove(path);
					imageBitmapList.remove(position);
					// After a delete from a full grid, e.g. nine thumbnails down to eight, the add
					// tile is appended again.
					if (imageBitmapList.size() < 9) {
						if (!imageBitmapList.contains(defaultAddBitmap)) {
							imageBitmapList.add(defaultAddBitmap);
						}
					}
					// Removing the path from the queue keeps the deleted picture out of the upload
					// rows.
					pathqueue.remove(path);
					adapter.notifyDataSetChanged();
				}
		} 
	}

	private boolean checkCameraHardWare(Context context) {
		boolean flag = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
		return flag;
	}

	private boolean createUploadRecord() {
		boolean flag = false;
		uploadListModel.setFrameId(idList);
		uploadListModel.setUserId(GlobalConfig.getInstance().getUserModel().getId()+"");
		uploadListModel.setRemark(addPicRemark.getText().toString().trim());
		uploadListModel.setType(0);
		uploadListModel.setShareId(shareId+"");
		uploadListModel.setStatus(0);
		// A DbException from saving the record is caught, so flag stays false and the task reports
		// failure.
		try {
			dbUtils.save(uploadListModel);
			// Failure is reported when the record row or one of its file rows fails to save.
			flag = createUploadFile();
		} catch (DbException e) {

		}
		return flag;
	}

	private boolean createUploadFile() {
		String filePath = null; // 路径
		long fileSize = 0; // 文件大小
		// The size is read once because each poll shrinks the queue.
		int size = pathqueue.size();
		for (int i = 0; i < size; i++) {
			filePath = pathqueue.poll();
			UploadFile uploadFile = new UploadFile();
			uploadFile.setFilePath(filePath);
			File file = new File(filePath);
			fileSize = file.length();
			uploadFile.setFileSize(fileSize);
			// The extension, dot included, comes from the last "." in the file's name; a name with
			// no dot, e.g. "/a.b/photo", gives none.
			String path = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".")) : "";
			// The stored name is a random UUID plus the extension, e.g. "IMG_1.jpg" becomes
			// "<uuid>.jpg".
			uploadKey = UUID.randomUUID().toString() + path;
			uploadFile.setFileName(uploadKey);
			uploadFile.setShareId(shareId + "");
			try {
				dbUtils.save(uploadFile);
			} catch (DbException e) {
				LogUtils.e("save uploadFile " + e.toString());
				// The loop stops at the first failed save; paths polled so far have already left
				// the queue.
				return false;
			}
			uploadFiles.add(uploadFile);
		}
		uploadListModel.setUploadFile(uploadFiles);
		// Observers of the upload-list URI are notified once all file rows are saved, before the
		// task is added to the manager.
		getContentResolver().notifyChange(Uri.parse(UploadFileObserver.URI_UPLOAD_LIST), null);
		UploadFileManager uploadFileManager = UploadFileManager.getInstance();
		// The manager gets the application context rather than this activity, which finishes right
		// after the task.
		uploadFileManager.setContext(getApplicationContext());
		uploadFileManager.addTask(uploadListModel);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Only the last tile, while it is the add placeholder, opens the picker; any other tile
		// opens the gallery at that position with deleting enabled.
		if (position == adapter.getCount() - 1
				&& imageBitmapList.contains(defaultAddBitmap)) {
			showSelectDialog();
		} else {
			Intent intent=new Intent(this,GalleryPictureActivity.class);
			// The cast holds because piclist is created as an ArrayList.
			intent.putExtra("piclist",(ArrayList<String>) piclist);
			intent.putExtra("selectposition", position);
			intent.putExtra("isShowDel", true);
			startActivityForResult(intent, REQUESTCODE_DELETE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key sets RESULT_OK first, then the default handling finishes the activity.
			this.setResult(RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showNetDialog(){
		View mView=LayoutInflater.from(this).inflate(R.layout.dialog_common, null);    
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
		}
	    TextView title=(TextView) mView.findViewById(R.id.dialog_title_tv);
	    TextView content=(TextView) mView.findViewById(R.id.dialog_title_content);
	    Button btnCancel=(Button) mView.findViewById(R.id.dialog_btn_cancel);
	    Button btnSure=(Button) mView.findViewById(R.id.dialog_btn_sure);
	    content.setMovementMethod(ScrollingMovementMethod.getInstance());
	    title.setText(R.string.toast);
	    content.setText(R.string.toast_net_upload);
	    btnCancel.setText(R.string.cancel);
	    btnSure.setText(R.string.sure);
	    final Dialog dialog = new Dialog(this, R.style.Base_Dialog);	
		dialog.setContentView(mView);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnSure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming clears the cellular flag that the send-button check reads, then
				// starts the same record creation as the direct path.
				GlobalConfig.getInstance().setNet3GStatus(false);
				uploadListModel = new UploadListModel();
				uploadFiles = new ArrayList<UploadFile>();
				new CreateRecordTask().execute();
			}
		});
		dialog.show();
	}
	
	private class CreateRecordTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SystemTool.hideSysKeyBoard(SharePictureActivity.this);
			showWaitingDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread, so the database saves and the queue draining stay off
			// the UI thread.
			return createUploadRecord();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideWaitingDialog();
			// On success the screen closes with RESULT_OK; on failure it stays open and shows a
			// toast.
			if (result) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			} else {
				AlertToast.alert("创建上传记录失败", Toast.LENGTH_SHORT);
			}
		}
	}
}
