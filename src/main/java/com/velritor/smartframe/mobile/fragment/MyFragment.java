/*
 * Shows the signed-in user's profile in a pull-to-zoom header and lets the user replace the
 * avatar. The displayed data comes from the global user model, is refetched from the server when
 * the stored login day is more than one unit old, and is rebuilt whenever a
 * "refresh.userinfo.action" broadcast arrives. Changing the avatar runs as a chain of activity
 * results: the picker dialog starts the gallery (code 2) or the camera (code 10), both go to the
 * system crop (code 3), and the cropped bitmap is saved and uploaded. `photoUri` carries the file
 * path between these steps, and `userModel` is shared by the view code, the upload and the city
 * lookup.
 */
package com.velritor.smartframe.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.MyEditActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.common.SmartFrameService;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemBarTintManager;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.velritor.smartframe.mobile.view.PullToZoomScrollViewEx;
import com.velritor.smartframe.mobile.view.sortlistview.CityModel;
import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.entity.StringEntity;

public class MyFragment extends BaseFragment {

	/**
	 * View references are looked up again on every initView call, because the header and content
	 * views are re-inflated each time.
	 */
	private CircleImageView userIcon;
	private TextView userName, userTel, tvEdit;
	private TextView genderTv, birthdayTv, cityTv, addressTv, professionTv;
	private ImageView genderImg;

	private BitmapUtils mBitmapUtils;
	private UserModel userModel;

	/**
	 * Holds the camera output path from the dialog until result code 10 arrives. saveCropPhoto
	 * then replaces it with the saved PNG path, which the upload reads.
	 */
	private String photoUri;
	/**
	 * Cached so that onCreateView returns the same view when it is called again. The receiver also
	 * checks it so it does not rebuild before any view exists.
	 */
	private View rootView;
	/**
	 * initView dereferences this, so it must be bound by the time the view is built.
	 */
	@ViewInject(R.id.scroll_view)
	private PullToZoomScrollViewEx scrollView;
	/**
	 * Reloads the model from GlobalConfig and rebuilds every profile view, picking up edits made
	 * elsewhere.
	 */
	private BroadcastReceiver refreshUserInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string must match the IntentFilter registered in onCreate.
			if (intent.getAction().equals("refresh.userinfo.action") && rootView != null) {
				userModel = GlobalConfig.getInstance().getUserModel();
				initView();
			}
		}
	};

	/**
	 * Used only by GetCityTask to look up area records by id.
	 */
	private DbUtils dbUtils;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// The receiver is registered in onCreate rather than onCreateView, so it stays alive while
		// the view is destroyed and recreated. onDestroy unregisters it.
		dbUtils = DbUtils.create(GlobalConfig.getInstance().getGlobalDaoConfig());
		IntentFilter intentFilter = new IntentFilter("refresh.userinfo.action");
		getActivity().registerReceiver(refreshUserInfoReceiver, intentFilter);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		((MainActivity) getActivity()).mTintManager.setStatusBarTintColor(Color.TRANSPARENT);// 通知栏所需颜色
		getActivity().findViewById(R.id.rootview).setFitsSystemWindows(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager.SystemBarConfig config = ((MainActivity) getActivity()).mTintManager.getConfig();
			// On KitKat and later the root is padded at the bottom by the navigation bar inset, so
			// content does not sit under it.
			getActivity().findViewById(R.id.rootview).setPadding(0, 0, 0, config.getPixelInsetBottom());
		}
		// A view can have only one parent, so the cached view is detached before it is returned.
		// Returning early also skips the refetch check and initView.
		if (rootView != null) {
			removeSelfFromParent(rootView);
			return rootView;
		}
		rootView = inflate(R.layout.fragment_mymain);
		userModel = GlobalConfig.getInstance().getUserModel();
		String preLoginDay = PreferenceHelper.readString(getActivity(), "global_preference",
				"user_preference_time");
		// For example, a difference of 2 triggers getUserInfo, while 0 or 1 does not. The request
		// runs asynchronously, so initView below first shows the cached model and runs again on
		// success.
		if (DateUtil.getDifferTime(preLoginDay, DateUtil.getCurrentTime()) > 1) {
			getUserInfo();
		}
		initView();
		return rootView;
	}

	private void initView() {
		mBitmapUtils = new BitmapUtils(getActivity());
		int mScreenHeight;
		int mScreenWidth;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mScreenHeight = displayMetrics.heightPixels;
		mScreenWidth = displayMetrics.widthPixels;
		// The header is as wide as the screen and as tall as the `mymain_top_height` dimension.
		LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(mScreenWidth, (int) getResources().getDimension(
				R.dimen.mymain_top_height));
		scrollView.setHeaderLayoutParams(headerLayoutParams);
		// 头部视图替换
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_head_view, null, false);
		// 下拉视图替换
		View zoomView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_zoom_view, null, false);
		// 内容视图替换
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.profile_content_view, null, false);
		// Each call replaces all three scroll view parts, so listeners set on earlier views are
		// dropped with them.
		scrollView.setHeaderView(headView);
		scrollView.setZoomView(zoomView);
		scrollView.setScrollContentView(contentView);

		userIcon = (CircleImageView) headView.findViewById(R.id.iv_user_head);
		userName = (TextView) headView.findViewById(R.id.tv_user_name);
		userTel = (TextView) headView.findViewById(R.id.tv_user_tel);
		tvEdit = (TextView) headView.findViewById(R.id.tv_user_edit);

		genderTv = (TextView) contentView.findViewById(R.id.tv_myedit_gender);
		genderImg = (ImageView) contentView.findViewById(R.id.img_myedit_gender);
		birthdayTv = (TextView) contentView.findViewById(R.id.tv_my_birthday);
		cityTv = (TextView) contentView.findViewById(R.id.tv_my_city);
		addressTv = (TextView) contentView.findViewById(R.id.tv_my_address);
		professionTv = (TextView) contentView.findViewById(R.id.tv_my_profession);
		userIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFixPhotoDialog();
			}
		});
		tvEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MyEditActivity.class));
			}
		});
		// The placeholder is set first and also configured as the loading and failure image, so
		// the icon never shows stale or blank content.
		userIcon.setImageResource(R.drawable.icon_head_defult);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_head_defult);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_head_defult);
		// Only network URLs are handed to BitmapUtils; any other photo value keeps the
		// placeholder.
		if (URLUtil.isNetworkUrl(userModel.getPhoto())) {
			mBitmapUtils.display(userIcon, userModel.getPhoto());
		} else {
			userIcon.setImageResource(R.drawable.icon_head_defult);
		}
		if (!TextUtils.isEmpty(userModel.getUserName())) {
			userName.setText(userModel.getUserName());
		} else {
			userName.setVisibility(View.GONE);
		}
		userTel.setText(userModel.getTel());
		// 1 is male and 2 is female. Any other value leaves the gender text and icon as the layout
		// defines them.
		if (1 == userModel.getUserSex()) {
			genderTv.setText(R.string.male);
			genderImg.setBackgroundResource(R.drawable.icon_male);
		} else if (2 == userModel.getUserSex()) {
			genderTv.setText(R.string.female);
			genderImg.setBackgroundResource(R.drawable.icon_female);
		}
		if (!StringUtils.isEmpty(userModel.getBirthday())) {
			birthdayTv.setText(userModel.getBirthday());
		}
		// A province id of 0 or less means there is no location, so no database lookup is started.
		if (userModel.getProvince() > 0) {
			new GetCityTask().execute();
		}
		if (!StringUtils.isEmpty(userModel.getAddress())) {
			addressTv.setText(userModel.getAddress());
		}
		if (!StringUtils.isEmpty(userModel.getProfession())) {
			professionTv.setText(userModel.getProfession());
		}
	}

	/**
	 * selection photo
	 */
	private void showFixPhotoDialog() {
		final View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fixphoto, null);
		// On API 16 and lower, 15dp of side padding is added to the dialog content.
		if (Build.VERSION.SDK_INT <= 16) {
			mView.setPadding(SystemTool.dp2px(getActivity(), 15), 0, SystemTool.dp2px(getActivity(), 15), 0);
		}
		TextView tvPhotoAlbum = (TextView) mView.findViewById(R.id.tv_dialog_select1);
		TextView tvPhotoGraph = (TextView) mView.findViewById(R.id.tv_dialog_select2);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		final Dialog dialog = new Dialog(getActivity(), R.style.Base_Dialog);
		dialog.setContentView(mView);
		tvPhotoAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result returns under request code 2.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});
		tvPhotoGraph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File dir = new File(FileUtils.CAMERA_PIC);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The camera file is named with a random UUID and no extension. It is created
				// empty beforehand so the camera has a target to write into.
				photoUri = FileUtils.CAMERA_PIC + UUID.randomUUID().toString();
				File file = new File(photoUri);
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Because EXTRA_OUTPUT is set, the image goes to this file, and case 10 reads the
				// path from photoUri instead of from the result Intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 10);
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 2 is the gallery pick, 10 is the camera capture and 3 is the crop result.
		switch (requestCode) {
		case 2:
			// A null Intent is treated as a cancel before resultCode is checked.
			if (data == null) {
				AlertToast.alert(R.string.toast_cancel_fix_avator);
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				if (FileUtils.checkSDcard()) {
					Uri uri = data.getData();
					startPhotoZoom(uri);
				} else {
					AlertToast.alert(R.string.toast_sd_is_unuse);
				}
			} else {
				AlertToast.alert(R.string.toast_get_photo_failure);
			}
			break;
		case 3:// 取得裁剪后的图片
			if (data == null) {
				AlertToast.alert(R.string.toast_cancel_fix_avator);
				return;
			}
			try {
				// Any exception from saving or uploading is caught here. The waiting dialog is
				// hidden because the upload may already have shown it.
				saveCropPhoto(data);
			} catch (Exception e) {
				e.printStackTrace();
				hideWaitingDialog();
				AlertToast.alert(R.string.toast_get_photo_error);
			}
			break;
		case 10:
			// No null check on data is needed here, since the captured image is read from the file
			// at photoUri.
			if (resultCode == Activity.RESULT_OK) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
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
		default:
			break;
		}
	}

	private void saveCropPhoto(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The crop returns its bitmap under the "data" extra because startPhotoZoom sets
			// return-data to true.
			Bitmap bitmap = extras.getParcelable("data");
			// The upload reads the file at photoUri, so this assignment must come before the
			// upload call.
			photoUri = FileUtils.saveToLocalPNG(bitmap);
			uplodImageHttpRequest(bitmap);
		} else {
			AlertToast.alert(R.string.toast_get_photo_error);
		}
	}

	/**
	 * 调取系统裁剪
	 */
	private void startPhotoZoom(Uri uri) {
		try {
			// The crop runs through an intent action; if no activity handles it,
			// startActivityForResult throws ActivityNotFoundException, which is caught below.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			// These extras request a 1:1 crop scaled to 160 by 160 pixels.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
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
	 * 上传头像
	 */
	private void uplodImageHttpRequest(final Bitmap bitmap) {
		showWaitingDialog();
		// Reads the PNG written by saveCropPhoto; FileUtils.getString turns its contents into the
		// string sent as "binary".
		File file = new File(photoUri);
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		String pictureBinary = null;
		try {
			pictureBinary = FileUtils.getString(file);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The JSON body carries the user id, the ".png" mime type, the file string and the type
		// "0".
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", String.valueOf(userModel.getId()));
		map.put("mimeType", ".png");
		map.put("binary", pictureBinary);
		map.put("type", "0");
		StringEntity stringEntity;
		try {
			stringEntity = new StringEntity(new Gson().toJson(map), "UTF-8");
			stringEntity.setContentType("Application/json");
			params.setBodyEntity(stringEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// On success the server's String response is taken as the new photo reference.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.vendor.example/api/InputFiles/InsertPic", params, new HttpRequestCallBack<String>(
				this, String.class) {
			@Override
			public void updateSuccess(String result) {
				LogUtils.d("onSuccess");
				hideWaitingDialog();
				// The new photo is stored in the local model, the global model and preferences.
				// The icon shows the local bitmap instead of downloading the result again.
				userModel.setPhoto(result);
				GlobalConfig.getInstance().getUserModel().setPhoto(result);
				PreferenceHelper.write(getActivity(), "global_preference", "photo", result);
				userIcon.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * 请求用户个人数据
	 */
	private void getUserInfo() {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// The user id is sent as a query parameter, and the response is parsed into a UserModel.
		params.addQueryStringParameter("id", userModel.getId() + "");
		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.vendor.example/api/Users/getUserinfo", params,
				new HttpRequestCallBack<UserModel>(this, UserModel.class) {
					@Override
					public void updateSuccess(UserModel result) {
						hideWaitingDialog();
						// The fetched model replaces the local one and is persisted through
						// GlobalConfig before the view is rebuilt.
						userModel = result;
						GlobalConfig.getInstance().saveUserData(getActivity(), result);
						initView();
					}
				});
	}

	/**
	 * Resolves the province, city and area ids into names with three database lookups off the main
	 * thread, then joins them on the main thread.
	 */
	class GetCityTask extends AsyncTask<Void, Void, Void> {
		private CityModel.AreaModel provinceModel;
		private CityModel.AreaModel cityModel;
		private CityModel.AreaModel areaModel;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				provinceModel = dbUtils.findById(CityModel.AreaModel.class, userModel.getProvince());
				cityModel = dbUtils.findById(CityModel.AreaModel.class, userModel.getCity());
				areaModel = dbUtils.findById(CityModel.AreaModel.class, userModel.getArea());
			} catch (DbException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// For example, a province "P" with no city record and an area "A" yields "P-A". If no
			// province record is found, the text is left unchanged and SmartFrameService is
			// started with flag 0.
			if (provinceModel != null) {
				String cityName = provinceModel.getAreaName();
				if (cityModel != null) {
					cityName = cityName + "-" + cityModel.getAreaName();
				}
				if (areaModel != null) {
					cityName = cityName + "-" + areaModel.getAreaName();
				}
				cityTv.setText(cityName);
			} else {
				Intent serviceIntent = new Intent(getActivity(), SmartFrameService.class);
				serviceIntent.putExtra("start_service_flag", 0);
				getActivity().startService(serviceIntent);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate on the same activity.
		if (refreshUserInfoReceiver != null) {
			getActivity().unregisterReceiver(refreshUserInfoReceiver);
		}
		super.onDestroy();
	}
}
