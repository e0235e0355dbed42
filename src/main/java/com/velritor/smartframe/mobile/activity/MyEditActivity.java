/*
 * Lets the signed-in user edit their profile: name, gender, birthday, region, address and
 * profession, plus the avatar and phone number. The original user object from GlobalConfig is kept
 * as a baseline, and a clone of it collects every edit through text watchers, radio, date and area
 * listeners. isFixed compares the two so that leaving with unsaved changes asks for confirmation
 * first. Saving posts the clone's fields and, on success, stores it as the global user and
 * broadcasts a refresh. The avatar path runs album or camera, then system crop, then an immediate
 * upload, and the region dialog reads top-level areas from the local database, fetching them from
 * the server when none are loaded.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.AreaSelectionDialog;
import com.velritor.smartframe.mobile.view.AreaSelectionDialog.ChooseAreaListener;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.velritor.smartframe.mobile.view.DeleteableEditText.MyTextWatcher;
import com.velritor.smartframe.mobile.view.slidedatetimepicker.SlideDatePicker;
import com.velritor.smartframe.mobile.view.slidedatetimepicker.SlideDateTimeListener;
import com.velritor.smartframe.mobile.view.sortlistview.CityModel;
import com.velritor.smartframe.mobile.view.sortlistview.CityModel.AreaModel;
import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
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
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.entity.StringEntity;

/**
 * The xUtils annotations on this class, its fields and its methods name the layout, the injected
 * views and the click targets.
 */
@ContentView(R.layout.activity_myedit)
public class MyEditActivity extends BaseActivity {

	@ViewInject(R.id.rb_myedit_male)
	private RadioButton rb_myedit_male;
	@ViewInject(R.id.rb_myedit_female)
	private RadioButton rb_myedit_female;
	@ViewInject(R.id.rg_myedit_gender)
	private RadioGroup rg_myedit_gender;
	@ViewInject(R.id.edit_myedit_user)
	private DeleteableEditText editUser;
	@ViewInject(R.id.edit_myedit_address)
	private DeleteableEditText editAddress;
	@ViewInject(R.id.edit_myedit_profession)
	private DeleteableEditText editProfession;
	@ViewInject(R.id.layout_myedit_birthday)
	private RelativeLayout birthdayLayout;
	@ViewInject(R.id.layout_myedit_city)
	private RelativeLayout cityLayout;
	@ViewInject(R.id.tv_myedit_tel)
	private TextView tvTel;
	@ViewInject(R.id.tv_myedit_city)
	private TextView tvCity;
	@ViewInject(R.id.img_user_head)
	private ImageView userHead;
	@ViewInject(R.id.tv_myedit_birthday)
	private TextView tvBirthday;
	
	/**
	 * The global user object itself, not a copy; it is the baseline isFixed compares against.
	 */
	private UserModel userModel;//原用户信息
	/**
	 * Clone that receives every edit and supplies the saved values; it is set to null when the
	 * user confirms discarding changes.
	 */
	private UserModel newUserModel;//新用户信息
	/**
	 * Local database built from the global DAO config; the area table is read and filled through
	 * it.
	 */
	private DbUtils dbUtils;
	private BitmapUtils mBitmapUtils;
	
	/**
	 * First holds the camera output file path, then the path of the cropped PNG; the upload reads
	 * its bytes from whatever path it holds.
	 */
	private String photoUri;
	/**
	 * Top-level areas (parentID 0). It stays null if the query throws, and chooceCity then fetches
	 * the areas instead of opening the dialog.
	 */
	private List<AreaModel> cityModels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleContent(R.string.edit_user_info);
		setRightBtnContent(R.string.save);
		dbUtils = DbUtils.create(GlobalConfig.getInstance().getGlobalDaoConfig());
		try {
			cityModels = dbUtils.findAll(Selector.from(AreaModel.class).where("parentID", "=", 0));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Save button: an empty name only shows a toast; otherwise the form values are copied into
		// newUserModel and sent.
		topbarRightTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//获取EdtitText中用户输入的值
				String newName = editUser.getText();
				String newAddress = editAddress.getText();
				String newProfession = editProfession.getText();
				//用户名字不能为空
				if (StringUtils.isEmpty(newName)) {
					AlertToast.alert(R.string.toast_name_is_null,editUser);
				} else {
					newUserModel.setUserName(newName);
					// Empty address or profession is stored as "" so the request carries an empty
					// value instead of null.
					if (!StringUtils.isEmpty(newAddress)) {
						newUserModel.setAddress(newAddress);
					} else {
						newUserModel.setAddress("");
					}
					if (!StringUtils.isEmpty(newProfession)) {
						newUserModel.setProfession(newProfession);
					} else {
						newUserModel.setProfession("");
					}
					updateUserHttpRequest();
				}
			}
		});
		// Back arrow behaves like the hardware back key: it asks for confirmation only when
		// isFixed reports changes.
		topbarLeftImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemTool.hideSysKeyBoard(MyEditActivity.this);
				if (isFixed()) {
					showCancelToast();
				} else {
					MyEditActivity.this.finish();
				}
			}
		});
		// Keeps newUserModel in step with typing, so isFixed sees unsaved edits even before the
		// save button is pressed.
		editUser.setMyTextWatcher(new MyTextWatcher() {
			@Override
			public void afterTextChanged() {
				newUserModel.setUserName(editUser.getText());
			}
		});
		editAddress.setMyTextWatcher(new MyTextWatcher() {
			@Override
			public void afterTextChanged() {
				newUserModel.setAddress(editAddress.getText());
				
			}
		});
		editProfession.setMyTextWatcher(new MyTextWatcher() {
			@Override
			public void afterTextChanged() {
				newUserModel.setProfession(editProfession.getText());
			}
		});
		// Gender is stored as 1 for male and 2 for female, the same codes read back below; any
		// other id leaves the value unchanged.
		rg_myedit_gender.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_myedit_male) {
					newUserModel.setUserSex(1);
				} else if (checkedId == R.id.rb_myedit_female) {
					newUserModel.setUserSex(2);
				}
			}
		});
		
		// newUserModel must exist before the setChecked calls below, because those fire the gender
		// listener, which writes into it. Checking the stored gender writes back the same value,
		// so isFixed stays false.
		userModel = GlobalConfig.getInstance().getUserModel();
		newUserModel = userModel.clone();
		//要是有网络头像就显示,没有的话就显示默认头像
		userHead.setImageResource(R.drawable.icon_rect_head_defult);
		mBitmapUtils = new BitmapUtils(this);
		mBitmapUtils.configMemoryCacheEnabled(true);
		mBitmapUtils.configDiskCacheEnabled(true);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.icon_rect_head_defult);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_rect_head_defult);
		if(URLUtil.isNetworkUrl(userModel.getPhoto())){
			mBitmapUtils.display(userHead, userModel.getPhoto());
		}
		// 显示电话和昵称
		tvTel.setText(userModel.getTel());
		if (!StringUtils.isEmpty(userModel.getUserName())) {
			editUser.setText(userModel.getUserName());
			// Prefilled values are drawn in the low-emphasis text color.
			editUser.getEdt_input().setTextColor(getResources().getColor(R.color.text_color_low));
		}
		if (Build.VERSION.SDK_INT > 16) {// 只处理4.2以上的样式
			// dp2px turns 10dp into pixels for the left padding between each radio button and its
			// label.
			rb_myedit_male.setPadding(SystemTool.dp2px(this, 10), 0, 0, 0);
			rb_myedit_female.setPadding(SystemTool.dp2px(this, 10), 0, 0, 0);
		}
		if (1 == userModel.getUserSex()) {
			rb_myedit_male.setChecked(true);
		} else if (2 == userModel.getUserSex()) {
			rb_myedit_female.setChecked(true);
		}
		if (!TextUtils.isEmpty(userModel.getBirthday())) {
			tvBirthday.setText(userModel.getBirthday());
		}
		// A province id above 0 means a region was chosen. Each id is looked up separately, and
		// rows not found are skipped; for example, province "A", a missing city and area "C" give
		// "A-C".
		if (userModel.getProvince()>0) {
			try {
				AreaModel provinceModel=dbUtils.findById(AreaModel.class,userModel.getProvince());
				AreaModel cityModel=dbUtils.findById(AreaModel.class,userModel.getCity());
				AreaModel areaModel=dbUtils.findById(AreaModel.class,userModel.getArea());
				String cityName=provinceModel==null?"":provinceModel.getAreaName();// 地区表可能还未下载
				if (cityModel!=null) {
					cityName+="-"+cityModel.getAreaName();
				}
				if (areaModel!=null) {
					cityName+="-"+areaModel.getAreaName();
				}
				tvCity.setText(cityName);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		if (!StringUtils.isEmpty(userModel.getAddress())) {
			editAddress.setText(userModel.getAddress());
			editAddress.getEdt_input().setTextColor(getResources().getColor(R.color.text_color_low));
		}
		if (!StringUtils.isEmpty(userModel.getProfession())) {
			editProfession.setText(userModel.getProfession());
			editProfession.getEdt_input().setTextColor(getResources().getColor(R.color.text_color_low));
		}
		
	}
	
	/**
	 * Both the header row and the avatar image open the source dialog.
	 */
	@OnClick({R.id.layout_myedit_head,R.id.img_user_head})
	public void changeHead(View view) {
		showFixPhotoDialog();
	}

	@OnClick(R.id.layout_myedit_tel)
	public void changeTel(View v) {
		Intent intent = new Intent(this, FixPhoneActivity.class);
		// Request code 4 is handled in onActivityResult, which refreshes the shown number.
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Formats the picked date as yyyy-MM-dd, for example 1990-01-01, and both shows it and stores
	 * it in newUserModel; this is the only place the new birthday is set.
	 */
	private SlideDateTimeListener listener = new SlideDateTimeListener() {
		@Override
		public void onDateTimeSet(Date date) {
			birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(date);
			tvBirthday.setText(birthday);
			newUserModel.setBirthday(birthday);
		}
	};
	private String birthday;
	@OnClick({R.id.layout_myedit_birthday,R.id.tv_myedit_birthday})
	public void changeBirthday(View v) {
		Calendar initialCalendar = Calendar.getInstance();
		Calendar minCalendar = Calendar.getInstance();
		// The earliest selectable date is the same day 100 years ago; the maximum set below is
		// today.
		minCalendar.set(minCalendar.get(Calendar.YEAR) - 100, minCalendar.get(Calendar.MONTH), minCalendar.get(Calendar.DAY_OF_MONTH));

		// The picker opens at the originally saved birthday, not at one picked earlier in this
		// session. Calendar months are 0-based, hence the minus 1. The day uses the first two
		// characters of the third part, so that part needs at least two characters, as in "07".
		if (!TextUtils.isEmpty(userModel.getBirthday())) {
			String[]strs = StringUtils.getYMD(userModel.getBirthday());
			initialCalendar.set(Calendar.YEAR, Integer.valueOf(strs[0]));
			initialCalendar.set(Calendar.MONTH, Integer.valueOf(strs[1])-1);
			initialCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(strs[2].substring(0, 2)));			
		} else {
			// Without a stored birthday, the picker starts at 1 January 1990 (month 0 is January).
			initialCalendar.set(Calendar.YEAR, 1990);
			initialCalendar.set(Calendar.MONTH, 0);
			initialCalendar.set(Calendar.DAY_OF_MONTH, 1);
		}

		new SlideDatePicker.Builder(getSupportFragmentManager()).
		setListener(listener).
		setInitialDate(initialCalendar.getTime()).
		setMaxDate(new Date()).
		setMinDate(new Date(minCalendar.getTimeInMillis())).
		setTheme(2).
		setIndicatorColor(getResources().getColor(R.color.global_85be00)).
		build().show();
		
	}
	@OnClick(R.id.layout_myedit_city)
	public void chooceCity(View v) {
		// With no area list loaded, this tap only starts the download; the dialog opens on a later
		// tap once cityModels is filled.
		if (cityModels==null) {
			getAllAreaRequest();
		} else {
			int defultProvince=newUserModel.getProvince();
			int defultCity=newUserModel.getCity();
			int defultArea=newUserModel.getArea();
			// The dialog is preselected with the current edited region, so a second visit starts
			// from the last choice.
			AreaSelectionDialog dialog=new AreaSelectionDialog(this,cityModels,defultProvince,defultCity,defultArea);
			dialog.setChooseAreaListener(new ChooseAreaListener() {
				
				@Override
				public void chooseArea(AreaModel aPro, AreaModel aCity,AreaModel aArea) {
					StringBuffer buffer=new StringBuffer();
					newUserModel.setProvince(aPro.getId());
					String name=aPro.getAreaName();
					buffer.append(name);
					if (aCity!=null) {
						newUserModel.setCity(aCity.getId());
						name=aCity.getAreaName();
						buffer.append("-"+name);
					}else {
						newUserModel.setCity(0);
					}
					if (aArea!=null) {
						newUserModel.setArea(aArea.getId());
						name=aArea.getAreaName();
						buffer.append("-"+name);
					}else {
						newUserModel.setArea(0);
					}
					tvCity.setText(buffer.toString());
				}
			});
			dialog.show();
		}
		
	}

	/**
	 * 选择头像dialog 并选择获取方式
	 */
	private void showFixPhotoDialog() {
		// Offers album or camera as the avatar source; on API 16 and below the content gets 15dp
		// of side padding.
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_fixphoto, null);
		
		if (Build.VERSION.SDK_INT <= 16) {
			mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
		}
		TextView tvPhotoAlbum = (TextView) mView.findViewById(R.id.tv_dialog_select1);
		TextView tvPhotoGraph = (TextView) mView.findViewById(R.id.tv_dialog_select2);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		// create dialog by my style
		final Dialog dialog = new Dialog(this, R.style.Base_Dialog);
		dialog.setContentView(mView);

		tvPhotoAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 去相册选择一张图片
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});
		tvPhotoGraph.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//去拍照，先创建一个空的输出文件
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				//创建输出文件时需要用到的目录文件
				File dir = new File(FileUtils.CAMERA_PIC);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				//创建输出的文件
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
				startActivityForResult(intent, 11);
				dialog.dismiss();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 2 is the album pick and 11 the camera shot, both sent to cropping; 3 is
		// the crop result, saved and uploaded; 4 is the phone change.
		switch (requestCode) {
		case 2:// 返回的图片数据
			// A null intent counts as a cancel before resultCode is even checked.
			if (data==null) {
				AlertToast.alert(R.string.toast_cancel_fix_avator);
				return;
			}
			if (resultCode == RESULT_OK) {
				if (!FileUtils.checkSDcard()) {
					AlertToast.alert(R.string.toast_sd_is_unuse);
					return;
				}
				Uri uri = data.getData();
				// 对获取的数据进行裁切
				startPhotoZoom(uri);
			} else {
				AlertToast.alert(R.string.toast_get_photo_failure);
			}
			break;
		case 3:// 处理裁切后返回的图片
			if (data==null) {
				AlertToast.alert(R.string.toast_cancel_fix_avator);
				return;
			}
			try {
				saveCropPhoto(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:// 更换电话返回的号码
			if (resultCode == RESULT_OK) {
				// The number is read from the global user model rather than from the result
				// intent.
				tvTel.setText(GlobalConfig.getInstance().getUserModel().getTel());
				sendBroadcast(new Intent("refresh.userinfo.action"));
			}
			break;
		// The camera returns no data, so the path stored in photoUri when it was launched is
		// cropped instead.
		case 11:
			if (resultCode == RESULT_OK) {
				File file;
				Uri uri;
				if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					AlertToast.alert(R.string.toast_sd_is_unuse);
					return;
				}
				if (!StringUtils.isEmpty(photoUri)) {
					file = new File(photoUri);
					uri = Uri.fromFile(file);
					startPhotoZoom(uri);
				}
			}else{
				AlertToast.alert(R.string.toast_cancel_fix_avator);
			}
			
			break;
		default:
			break;
		}
		
	}

	/**
	 * 调用系统的裁剪图片功能
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		try {
			// Sends the image to the system crop screen as a square 160x160 result returned inline
			// (return-data), delivered under code 3; if no app handles the action, a toast is
			// shown instead.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");// 才能出剪辑的小方框，不然没有剪辑功能，只能选取图片
			intent.putExtra("aspectX", 1); // 裁剪框宽高比例1:1
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 160);// 图片输出大小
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
	 * 将从剪切框获得的bitmap保存到本地文件并上传
	 * @param data
	 */
	private void saveCropPhoto(Intent data) {
		// Because return-data was requested, the bitmap arrives in the "data" extra; it is saved
		// as a PNG whose path replaces photoUri, and the upload then reads that file.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			photoUri=FileUtils.saveToLocalPNG(photo);
			// 将图片数据上传服务器
			uplodImageHttpRequest(photo);
		} else {
			AlertToast.alert(R.string.toast_get_photo_error);
		}
	}

	/**
	 * @return boolean 判断是否有更改用户信息
	 */
	private boolean isFixed() {
		// Compares eight profile fields with null-safe text equality; photo and phone are not
		// compared, since the upload writes the new photo into both models.
		return (!TextUtils.equals(userModel.getUserName(), newUserModel.getUserName())
				||userModel.getUserSex() != newUserModel.getUserSex()
				||!TextUtils.equals(userModel.getBirthday(), newUserModel.getBirthday())
				||userModel.getProvince() != newUserModel.getProvince()
				||userModel.getCity() != newUserModel.getCity()
				||userModel.getArea() != newUserModel.getArea()
				||!TextUtils.equals(userModel.getAddress(), newUserModel.getAddress())
				||!TextUtils.equals(userModel.getProfession(), newUserModel.getProfession()));
	}

	/**
	 * 提示用户是否取消修改的dialog
	 */
	private void showCancelToast() {
		// The cancel button keeps the user editing; the confirm button drops the edits and closes
		// the screen.
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
		if (Build.VERSION.SDK_INT <= 16) {
			mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
		}
		TextView tvContent = (TextView) mView.findViewById(R.id.dialog_title_content);
		tvContent.setText(R.string.toast_cancel_fix);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		btnCancel.setText(R.string.btn_seesee);
		btnSure.setText(R.string.btn_cancel_fix);
		// create dialog by my style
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
				newUserModel=null;
				MyEditActivity.this.finish();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With changes pending, back shows the confirmation dialog and returning true consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFixed()) {
				showCancelToast();
				return true;
			} else {
				MyEditActivity.this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 上传选择的图片到服务器
	 * 
	 * @param bitmap
	 */
	private void uplodImageHttpRequest(final Bitmap bitmap) {
		// The saved PNG is read into a string through FileUtils.getString and sent as a UTF-8 JSON
		// body holding the user id, mime type, data and type.
		showWaitingDialog();
		// 在请求之前就把图片文件转成字符串
		File file = new File(photoUri);
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// 添加公共的请求头
		params.addHeader("Authorization", CommonUtils.getAuthorization());

		String pictureBinary = null;
		try {
			pictureBinary = FileUtils.getString(file);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		HashMap<String, String>map=new HashMap<String, String>();
		map.put("id", String.valueOf(userModel.getId()));
		map.put("mimeType", ".png");
		map.put("binary", pictureBinary);
		map.put("type", "0");
		StringEntity entity;
		try {
			entity = new StringEntity(new Gson().toJson(map),"UTF-8");
			entity.setContentType("Application/json");
			params.setBodyEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpUtils.send(HttpMethod.POST, "https://api.frame-service.example/api/InputFiles/InsertPic", params, new HttpRequestCallBack<String>(MyEditActivity.this,String.class) {

			@Override
			public void updateSuccess(String result) {
				LogUtils.d("onSuccess");
				hideWaitingDialog();
				userModel.setPhoto(result);
				newUserModel.setPhoto(result);
				GlobalConfig.getInstance().getUserModel().setPhoto(result);
				PreferenceHelper.write(MyEditActivity.this, "global_preference", "photo", result);				
				userHead.setImageBitmap(bitmap);
				sendBroadcast(new Intent("refresh.userinfo.action"));
			}
		});
	}

	/**
	 * 修改用户信息的网络请求
	 */
	private void updateUserHttpRequest() {
		// Sends the edited fields as form parameters, with numbers turned into strings; the id
		// comes from the original model.
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// 添加公共的请求头
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("id", String.valueOf(userModel.getId()));
		params.addBodyParameter("address", newUserModel.getAddress());
		params.addBodyParameter("birthday", newUserModel.getBirthday());
		params.addBodyParameter("profession", newUserModel.getProfession());
		params.addBodyParameter("province",newUserModel.getProvince()+"");
		params.addBodyParameter("city",newUserModel.getCity()+"");
		params.addBodyParameter("area",newUserModel.getArea()+"");
		params.addBodyParameter("userName", newUserModel.getUserName());
		params.addBodyParameter("userSex", newUserModel.getUserSex()+"");
		mHttpUtils.send(HttpMethod.POST, "https://api.frame-service.example/api/Users/EditUser", params, new HttpRequestCallBack<String>(MyEditActivity.this,String.class) {

			@Override
			public void updateSuccess(String result) {
				LogUtils.d("onSuccess");
				hideWaitingDialog();
				GlobalConfig.getInstance().saveUserData(MyEditActivity.this, newUserModel);
				AlertToast.alert(R.string.toast_save_userinfo_suc);
				sendBroadcast(new Intent("refresh.userinfo.action"));
				MyEditActivity.this.finish();
			}
		});
	}
	/**
	 * Downloads the full area table, saves every row locally, reloads the top-level list and
	 * records the server's cache time under "city_cacheTime"; it does not open the dialog itself.
	 */
	private void getAllAreaRequest() {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		mHttpUtils.send(HttpMethod.GET, "https://api.frame-service.example/api/Areas/GetAllArea", params, new HttpRequestCallBack<CityModel>(MyEditActivity.this, CityModel.class){

			@Override
			public void updateSuccess(CityModel model) {
				hideWaitingDialog();
				String cacheTime = model.getCacheTime();
				try {
					dbUtils.saveAll(model.getDataList());
					cityModels=dbUtils.findAll(Selector.from(AreaModel.class).where("parentID" , "=" , 0));
					LogUtils.d("save allarea success");
				} catch (DbException e) {
					e.printStackTrace();
				}
				PreferenceHelper.write(MyEditActivity.this, "global_preference", "city_cacheTime", cacheTime);
			}
			
		});
	}
}
