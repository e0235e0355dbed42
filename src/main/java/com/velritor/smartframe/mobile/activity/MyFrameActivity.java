/*
 * Shows one bound frame's settings (avatar, remark and birthday) and lets the user edit them,
 * manage friends, open remote control or unbind the frame. The starting values come from intent
 * extras. Each edit updates a pending copy and sends a POST with the Authorization header from
 * CommonUtils; the labels change only when the server reports success. The avatar change chains
 * activity results: a gallery pick or a camera capture goes to a system crop, and the cropped
 * bitmap is saved as a PNG and uploaded. Leaving by either back control sends a
 * "refresh.bindframe.action" broadcast only if a pending value differs from the intent value, and
 * a successful unbind sends it and finishes.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.slidedatetimepicker.SlideDatePicker;
import com.velritor.smartframe.mobile.view.slidedatetimepicker.SlideDateTimeListener;
import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.entity.StringEntity;

/**
 * onCreate uses userHead and topbarLeftImg right after super.onCreate, so it relies on the layout
 * and the ViewInject fields already being bound by then.
 */
@ContentView(R.layout.activity_myframe)
public class MyFrameActivity extends BaseActivity {
	// 头像图片加载工具
	private BitmapUtils mBitmapUtils;
	@ViewInject(R.id.layout_myframe_head)
	private RelativeLayout layoutHead;
	@ViewInject(R.id.img_myframe_head)
	private ImageView userHead;
	@ViewInject(R.id.layout_myframe_remark)
	private RelativeLayout layoutRemark;
	@ViewInject(R.id.tv_myframe_remark)
	private TextView tvRemark;
	@ViewInject(R.id.layout_myframe_birthday)
	private RelativeLayout layoutBirthday;
	@ViewInject(R.id.tv_myframe_birthday)
	private TextView tvBirthday;
	@ViewInject(R.id.layout_myframe_friend_manage)
	private RelativeLayout layoutFriendManage;
	@ViewInject(R.id.layout_myframe_control)
	private RelativeLayout layoutRemoteControl;
	// 相机拍照图片Uri
	private String photoUri;
	private String frameRemark;
	private String newFrameRemark;
	/**
	 * frameNum is the fallback title while the remark is empty, and frameId identifies the frame
	 * in every request and in the extras passed to other screens.
	 */
	private String frameNum;
	private String frameId;
	private String avator;
	private String newAvator;
	private String birthday;
	private String newBirthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the newX copies are changed by edits. The original values stay untouched, so
		// isFixed() can compare against them; failures roll back to the saved value the label
		// shows.
		frameId = getIntent().getStringExtra("frame_id");
		frameNum = getIntent().getStringExtra("frame_num");
		avator = getIntent().getStringExtra("frame_avator");
		newAvator = avator;
		frameRemark = getIntent().getStringExtra("frame_remark");
		newFrameRemark = frameRemark;
		birthday = getIntent().getStringExtra("frame_birthday");
		newBirthday = birthday;
		// The top-bar back button mirrors onKeyDown: it hides the keyboard, broadcasts only when
		// isFixed() reports a change, then finishes.
		topbarLeftImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SystemTool.hideSysKeyBoard(MyFrameActivity.this);
				if (isFixed()) {
					sendBroadcast(new Intent("refresh.bindframe.action"));
				}
				finish();
			}
		});
		// The placeholder is set first, so a missing or non-network avatar leaves it in place;
		// BitmapUtils also shows the same image while loading and after a failed load.
		userHead.setImageResource(R.drawable.icon_rect_head_defult);
		mBitmapUtils = new BitmapUtils(MyFrameActivity.this);
		mBitmapUtils.configMemoryCacheEnabled(true);
		mBitmapUtils.configDiskCacheEnabled(true);
		// 默认图片
		mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_rect_head_defult);
		// 图片加载失败时的图片
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_rect_head_defult);
		// URLUtil.isNetworkUrl accepts only http and https addresses, so a null, empty or
		// local-path avatar is never handed to BitmapUtils.
		if (URLUtil.isNetworkUrl(newAvator)) {
			mBitmapUtils.display(userHead, newAvator);
		}
		// The title shows the remark and falls back to the frame number when the remark is empty.
		if (StringUtils.isEmpty(newFrameRemark)) {
			setTitleContent(frameNum);
		} else {
			setTitleContent(newFrameRemark);
		}
		tvRemark.setText(newFrameRemark);
		// With no birthday supplied the label keeps its layout text, and the birthday failure
		// handlers treat an empty label as "nothing saved yet".
		if (!TextUtils.isEmpty(newBirthday)) {
			tvBirthday.setText(newBirthday);
		}
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a null extra that was never edited counts as
	 * unchanged. Example: remark "A" saved as "B" makes this true, and saving "A" again makes it
	 * false.
	 */
	private boolean isFixed() {
		return !TextUtils.equals(frameRemark, newFrameRemark) || !TextUtils.equals(avator, newAvator)
				|| !TextUtils.equals(birthday, newBirthday);
	}

	@OnClick({ R.id.layout_myframe_head, R.id.img_myframe_head })
	public void changeHead(View v) {
		showFixPhotoDialog();
	}

	@OnClick(R.id.layout_myframe_remark)
	public void fixRemark(View v) {
		showRemarkDialog();
	}

	@OnClick({ R.id.layout_myframe_birthday, R.id.tv_myframe_birthday })
	public void changeBirthday(View v) {

		// The picker opens on the pending birthday, or on 1 January 1990 when none is set, and
		// allows only dates from 100 years ago up to now.
		Calendar initialCalendar = Calendar.getInstance();
		Calendar minCalendar = Calendar.getInstance();
		// The minimum keeps today's month and day and moves back 100 years; with current year Y it
		// is the same calendar day in Y - 100.
		minCalendar.set(minCalendar.get(Calendar.YEAR) - 100, minCalendar.get(Calendar.MONTH), minCalendar
				.get(Calendar.DATE));

		if (!TextUtils.isEmpty(newBirthday)) {
			// The parts are read as year, month and day, and only the first two characters of the
			// day part are parsed. The month is lowered by one because Calendar months start at 0,
			// so "03" becomes 2. A part that is not a number makes Integer.valueOf throw.
			String[] strs = StringUtils.getYMD(newBirthday);
			initialCalendar.set(Calendar.YEAR, Integer.valueOf(strs[0]));
			initialCalendar.set(Calendar.MONTH, Integer.valueOf(strs[1]) - 1);
			initialCalendar.set(Calendar.DATE, Integer.valueOf(strs[2].substring(0, 2)));
		} else {
			initialCalendar.set(Calendar.YEAR, 1990);
			initialCalendar.set(Calendar.MONTH, 0);
			initialCalendar.set(Calendar.DATE, 1);
		}

		// Setting the maximum to the current moment keeps future dates out; the theme and
		// indicator color only style the picker.
		new SlideDatePicker.Builder(getSupportFragmentManager()).setListener(listener)
				.setInitialDate(initialCalendar.getTime()).setMaxDate(new Date())
				.setMinDate(new Date(minCalendar.getTimeInMillis())).setTheme(2)

				.setIndicatorColor(getResources().getColor(R.color.global_85be00)).build().show();
	}

	/**
	 * The chosen date is formatted as yyyy-MM-dd and sent at once, with no further confirmation.
	 * newBirthday is set before the request so the failure handlers can roll it back.
	 */
	private SlideDateTimeListener listener = new SlideDateTimeListener() {

		@Override
		public void onDateTimeSet(Date date) {
			newBirthday = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(date);
			editBirthdayRequest();
		}

	};

	@OnClick(R.id.layout_myframe_friend_manage)
	public void gotoFriends(View v) {
		// The pending remark is passed on; after a failed edit it has been rolled back, so it
		// matches what was saved.
		Intent intent = new Intent(MyFrameActivity.this, BindFrameFriendActivity.class);
		intent.putExtra("frame_id", frameId);
		intent.putExtra("frame_num", frameNum);
		intent.putExtra("frame_remark", newFrameRemark);
		startActivity(intent);
	}

	@OnClick(R.id.layout_myframe_control)
	public void remoteControl(View v) {
		Intent intent = new Intent(this, MyframeControlActivity.class);
		intent.putExtra("frame_id", frameId);
		startActivity(intent);
	}

	@OnClick(R.id.btn_unbind_frame)
	public void unbindFrame(View v) {
		showUnbindFrameDialog();
	}

	/**
	 * 
	 * 选择修改头像
	 */
	private void showFixPhotoDialog() {
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_fixphoto, null);
		// On API level 16 and below the dialog content gets 15 dp of horizontal padding.
		if (Build.VERSION.SDK_INT <= 16) {
			mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
		}
		TextView tvPhotoAlbum = (TextView) mView.findViewById(R.id.tv_dialog_select1);
		TextView tvPhotoGraph = (TextView) mView.findViewById(R.id.tv_dialog_select2);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		final Dialog dialog = new Dialog(MyFrameActivity.this, R.style.Base_Dialog);
		// Every dismissal hides the soft keyboard, whether it comes from cancel or from choosing a
		// photo source.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				SystemTool.hideSysKeyBoard(MyFrameActivity.this);
			}
		});
		dialog.setContentView(mView);
		// 从相册选取
		tvPhotoAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Request code 2 sends the picked image to the crop step in onActivityResult.
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});
		// 拍照
		tvPhotoGraph.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes into a new file under CAMERA_PIC named by a random UUID, so
				// each capture gets its own file. The directory and an empty file are created
				// first. An IOException from createNewFile is printed and the capture still
				// starts.
				File dir = new File(FileUtils.CAMERA_PIC);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				photoUri = FileUtils.CAMERA_PIC + UUID.randomUUID().toString();
				File file = new File(photoUri);
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				// Request code 10 returns to onActivityResult, which reopens the file at photoUri.
				startActivityForResult(intent, 10);
				dialog.dismiss();
			}
		});
		// 取消
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 
	 * 修改相夹备注
	 */
	private void showRemarkDialog() {
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_frame_edit, null);
		final EditText editText = (EditText) mView.findViewById(R.id.et_frame_edit);
		// When the field gains focus, the cursor moves to the end of any prefilled remark.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editText.setSelection(editText.getText().length());
				}
			}
		});
		if (!StringUtils.isEmpty(newFrameRemark)) {
			editText.setText(newFrameRemark);
		}
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		final Dialog dialog = new Dialog(MyFrameActivity.this, R.style.Base_Dialog);
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				SystemTool.hideSysKeyBoard(MyFrameActivity.this);
			}
		});
		dialog.setContentView(mView);
		// 取消
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The remark is trimmed. An empty result is rejected and the dialog stays open. A
				// value equal to the saved one (shown in tvRemark) closes the dialog without any
				// request.
				newFrameRemark = editText.getText().toString().trim();
				if (StringUtils.isEmpty(newFrameRemark)) {
					AlertToast.alert(R.string.toast_remark_is_null);
					return;
				}
				if (TextUtils.equals(tvRemark.getText(), newFrameRemark)) {
					dialog.dismiss();
					return;
				}
				editRemarkRequest(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * 
	 * 解除绑定
	 */
	private void showUnbindFrameDialog() {
		// The sure button does not close the dialog itself; unbindFrameHttpRequest dismisses it
		// only on success.
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
		TextView tvTopBar = (TextView) mView.findViewById(R.id.dialog_title_content);
		tvTopBar.setText(R.string.toast_unbinding_jiabao);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		btnCancel.setText(R.string.cancel);
		btnSure.setText(R.string.sure);
		final Dialog dialog = new Dialog(MyFrameActivity.this, R.style.Base_Dialog);
		dialog.setContentView(mView);
		// 取消
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				unbindFrameHttpRequest(dialog);
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 2 is a gallery pick, 10 a camera capture and 3 the crop result. Both 2
		// and 10 feed startPhotoZoom, which comes back as 3.
		switch (requestCode) {
			case 2:
				// A null intent counts as a cancel before resultCode is checked; a non-OK result
				// that still carries data shows the failure toast instead.
				if (data == null) {
					AlertToast.alert(R.string.toast_cancel_fix_avator);
					return;
				}
				if (resultCode == RESULT_OK) {
					if (!FileUtils.checkSDcard()) {
						AlertToast.alert(R.string.toast_sd_is_unuse);
						return;
					}
					Uri uri = data.getData();
					// A missing SD card stops here, before the crop is started.
					startPhotoZoom(uri);
				} else {
					AlertToast.alert(R.string.toast_get_photo_failure);
				}
				break;
			case 3:
				// Only a null intent stops the crop result. Otherwise saveCropPhoto runs whatever
				// the resultCode, and any exception it throws, including from the save or the
				// upload setup, is printed.
				if (data == null) {
					AlertToast.alert(R.string.toast_cancel_fix_avator);
					return;
				} else {
					try {
						saveCropPhoto(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 10:
				// This result carries no image, because the picture was written to the file passed
				// as EXTRA_OUTPUT, so photoUri is used instead. An empty photoUri skips cropping
				// without a message.
				if (resultCode == RESULT_OK) {
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						if (!StringUtils.isEmpty(photoUri)) {
							File file = new File(photoUri);
							startPhotoZoom(Uri.fromFile(file));
						}
					} else {
						AlertToast.alert(R.string.toast_sd_is_unuse);
					}
				} else {
					AlertToast.alert(R.string.toast_cancel_fix_avator);
				}
				break;
		}
	}

	/**
	 * 
	 * 裁剪图片
	 */
	private void startPhotoZoom(Uri uri) {
		try {
			// Asks a system crop activity for a square 160 by 160 image returned inline as the
			// "data" extra, which saveCropPhoto reads under request code 3.
			// ActivityNotFoundException means no activity handles the crop action.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// crop为true是设置在开启的intent中设置显示的view可以剪裁
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 160);
			intent.putExtra("outputY", 160);
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			AlertToast.alert(R.string.toast_system_not_support_cut_pic);
		}
	}

	/**
	 * 保存裁剪之后的图片数据
	 */
	private void saveCropPhoto(Intent picdata) {
		// A missing extras bundle shows an error toast and nothing is uploaded.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap bitmap = extras.getParcelable("data");
			// The bitmap is written to a local PNG first, and photoUri now points at that file so
			// the upload can read it.
			photoUri = FileUtils.saveToLocalPNG(bitmap);
			// 将绘制好的视图上传到服务器
			uplodImageHttpRequest(bitmap);
		} else {
			AlertToast.alert(R.string.toast_get_photo_error);
		}
	}

	/**
	 * 上传绘制好的视图到服务器
	 */
	private void uplodImageHttpRequest(final Bitmap bitmap) {
		// The body is JSON rather than form fields: the frame id, a ".png" mimeType, type "1" and
		// the file content as returned by FileUtils.getString. If reading fails, binary stays null
		// and the request is still sent.
		showWaitingDialog();
		File file = new File(photoUri);
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		String pictureBinary = null;
		try {
			pictureBinary = FileUtils.getString(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", frameId);
		map.put("mimeType", ".png");
		map.put("binary", pictureBinary);
		map.put("type", "1");
		StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(new Gson().toJson(map), "UTF-8");
			stringEntity.setContentType("Application/json");
			params.setBodyEntity(stringEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/InputFiles/InsertPic", params,
				new HttpRequestCallBack<String>(this, String.class) {

			@Override
			public void updateSuccess(String result) {
				hideWaitingDialog();
				// The response string becomes the pending avatar, which makes isFixed() true. The
				// head shows the cropped bitmap already in memory instead of loading the returned
				// value.
				newAvator = result;
				userHead.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * 相夹修改备注请求网络数据
	 */
	private void editRemarkRequest(final Dialog dialog) {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// Form fields: type "1", the logged-in user as initiator, the frame as target, and the
		// trimmed remark that the dialog has already checked for emptiness.
		params.addBodyParameter("type", "1");
		params.addBodyParameter("initiatorId", GlobalConfig.getInstance().getUserModel().getId() + "");
		params.addBodyParameter("targetId", frameId);
		params.addBodyParameter("remark", newFrameRemark);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/EditRemark", params,
				new HttpRequestCallBack<String>(this, String.class) {

			@Override
			public void updateSuccess(String result) {
				LogUtils.d("onSuccess");
				hideWaitingDialog();
				// The title, the label and the dialog change only on success, so after a failure
				// the dialog stays open with the typed text for another try.
				setTitleContent(newFrameRemark);
				tvRemark.setText(newFrameRemark);
				dialog.dismiss();
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				// Rolling back to the saved remark (the label is empty until one is saved) keeps
				// isFixed() and the shown remark consistent after a failed edit.
				newFrameRemark = tvRemark.length() == 0 ? frameRemark : tvRemark.getText().toString();
				super.onFailure(e, msg);
			}

			@Override
			public void updateFaild(String status, String msg) {
				// Same rollback when HttpRequestCallBack reports a failed update in the server
				// reply rather than a transport failure.
				newFrameRemark = tvRemark.length() == 0 ? frameRemark : tvRemark.getText().toString();
				super.updateFaild(status, msg);
			}
		});
	}

	/**
	 * 
	 * 修改生日
	 */
	private void editBirthdayRequest() {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// Same identification as the remark request, but with no type field; the birthday goes out
		// in the picker's yyyy-MM-dd form.
		params.addBodyParameter("initiatorId", GlobalConfig.getInstance().getUserModel().getId() + "");
		params.addBodyParameter("targetId", frameId);
		params.addBodyParameter("birthday", newBirthday);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Users/EditBirthday", params,
				new HttpRequestCallBack<String>(this, String.class) {

			@Override
			public void updateSuccess(String result) {
				LogUtils.d("onSuccess");
				hideWaitingDialog();
				// The label takes the new date only here, and it becomes the value the failure
				// handlers roll back to on later edits.
				tvBirthday.setText(newBirthday);
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				// Rolling back to the saved date the label shows (empty until one is saved) means a
				// failed edit leaves the label and isFixed() unchanged.
				newBirthday = tvBirthday.length() == 0 ? birthday : tvBirthday.getText().toString();
				super.onFailure(e, msg);
			}

			@Override
			public void updateFaild(String status, String msg) {
				newBirthday = tvBirthday.length() == 0 ? birthday : tvBirthday.getText().toString();
				super.updateFaild(status, msg);
			}
		});
	}

	/**
	 * 解除绑定家宝
	 */
	private void unbindFrameHttpRequest(final Dialog dialog) {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// The frame and the logged-in user identify the binding to remove.
		params.addBodyParameter("frameId", frameId + "");
		params.addBodyParameter("userId", GlobalConfig.getInstance().getUserModel().getId() + "");
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/RemoveBind", params,
				new HttpRequestCallBack<String>(this, String.class) {

			@Override
			public void updateSuccess(String result) {
				// On success the broadcast goes out whether or not anything was edited, because
				// the frame list must drop this frame; then the screen closes.
				hideWaitingDialog();
				dialog.dismiss();
				AlertToast.alert(R.string.unbind_jiabao_success);
				sendBroadcast(new Intent("refresh.bindframe.action"));
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled. It still falls through to super.onKeyDown, so the default
		// back behavior runs after the broadcast.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (isFixed()) {
					sendBroadcast(new Intent("refresh.bindframe.action"));
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
