/*
 * Signs a user in with a phone number and a password of 6 to 16 characters. The key_to_login extra
 * decides the screen state and where success goes: 3 hides the back image and starts MainActivity,
 * while any other value returns RESULT_OK to the caller. A text watcher on each field keeps the
 * login button enabled only for valid input, and login repeats the same checks with toasts.
 * loginHttpRequest posts the hashed password. On success it saves the user, clears the logout flag
 * and reloads unfinished uploads from the database into the upload manager.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.fragment.MoreFragment;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.receiver.GettuiPushReceiver;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
	private static final String TAG = LoginActivity.class
			.getSimpleName();
	@ViewInject(R.id.edit_phone)
	private DeleteableEditText editPhone;
	@ViewInject(R.id.edit_pwd)
	private DeleteableEditText editPwd;
	@ViewInject(R.id.btn_login)
	private Button btnLogin;
	@ViewInject(R.id.tv_forgot_pwd)
	private TextView tvForgotPwd;
	
	private String phoneNum;
	private String password;
	private int fromType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleContent(R.string.login);
		// getExtras() is dereferenced directly, so callers must start this screen with extras. A
		// missing key_to_login reads as 0 and falls to the default branch.
		phoneNum = getIntent().getExtras().getString("phoneNum");
		fromType = getIntent().getExtras().getInt("key_to_login");
		switch (fromType) {
		case 1:
		case 2:
			if (!StringUtils.isEmpty(phoneNum)) {
				editPhone.setText(phoneNum);
			}
			break;
		case 3:
			topbarLeftImg.setVisibility(View.INVISIBLE);
			if (!StringUtils.isEmpty(phoneNum)) {
				editPhone.setText(phoneNum);
			}
			break;
		default:
			break;
		}
		editPhone.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {

			@Override
			public void afterTextChanged() {
				showSubmitBtn();
			}

		});

		editPwd.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {

			@Override
			public void afterTextChanged() {
				showSubmitBtn();
			}

		});
	}

	private void showSubmitBtn() {
		phoneNum = editPhone.getText();
		password = editPwd.getText();
		// For example, a valid phone with a 5-character password keeps the button gray and
		// disabled. A password of 6 or 16 characters enables it, and 17 disables it again.
		if (!StringUtils.isEmpty(phoneNum)
				&& !StringUtils.isEmpty(password)
				&& (StringUtils.isPhone(phoneNum))
				&& (password.length() >= 6)
				&& (password.length() <= 16)) {
			btnLogin.setBackgroundResource(R.drawable.selector_comm_btn);
			btnLogin.setEnabled(true);
		} else {
			btnLogin.setBackgroundResource(R.drawable.comm_bg_btn_gray);
			btnLogin.setEnabled(false);
		}
	}
	
	@OnClick(R.id.tv_forgot_pwd)
	public void forgotPwd(View view) {
		startActivity(new Intent(this, ForgotPwdActivity.class));
	}

	@OnClick(R.id.btn_login)
	public void login(View view) {
		// The fields are read again here rather than relying on the values stored by
		// showSubmitBtn.
		phoneNum = editPhone.getText();
		if (StringUtils.isEmpty(phoneNum)) {
			AlertToast.alert(R.string.user_login_validate_phone_is_null,
					editPhone);
			return;
		} else if(!StringUtils.isPhone(phoneNum)){
			AlertToast.alert(R.string.user_login_validate_phone_is_error,
					editPhone);
			return;
		}
		
		password = editPwd.getText();
		if (StringUtils.isEmpty(password)) {
			AlertToast
			.alert(R.string.user_login_validate_pwd_is_null, editPwd);
			return;
		} else if (password.length() < 6
				|| password.length() > 16) {
			AlertToast.alert(
					getString(R.string.user_login_pwd_validate_length,
							6, 16), editPwd);
			return;
		}
		
		loginHttpRequest();
	}
	
	private void loginHttpRequest(){
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("tel", phoneNum);
		// Only the MD5 hash of the password is sent, and the same hash is stored on the returned
		// model before it is saved.
		params.addBodyParameter("pwd", StringUtils.getMD5(password));
		// Sends the client id kept in the global_preference store, alongside the fixed clientType.
		params.addBodyParameter("clientId", PreferenceHelper.readString(this,
				"global_preference",
				GettuiPushReceiver.KEY_CLIENT_ID));
		params.addBodyParameter("clientType",
				"1");
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Users/Login", params,
				new HttpRequestCallBack<UserModel>(this, UserModel.class) {

					@Override
					public void updateSuccess(UserModel model) {
						LogUtils.d("onSuccess");
						hideWaitingDialog();
						model.setPassword(StringUtils.getMD5(password));
						GlobalConfig.getInstance().saveUserData(LoginActivity.this,
								model);
						// 新的登录取代未完成的登出
						PreferenceHelper.write(LoginActivity.this, "global_preference", MoreFragment.KEY_IS_LOGOUT, false);
						// Runs before finish, so the upload manager is given this activity as its
						// context while it is still open.
						queryUploadFromDb();
						// fromType 3 opens MainActivity directly. Otherwise the RESULT_OK intent
						// lets the caller continue, such as GuideActivity's request 1.
						if (LoginActivity.this.fromType == 3) {
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
						}
						finish();
					}

				});
	}
	
	/**
	 * 查询未完成的上传记录，重置状态后重新加入上传队列
	 */
	private void queryUploadFromDb() {
		// Opens the database through GlobalConfig's user DAO config. A failed record query is only
		// printed; the list stays empty and nothing is requeued.
		DbUtils dbUtils = DbUtils.create(GlobalConfig.getInstance()
				.getUserDaoConfig());
		List<UploadListModel> uploadRecordList = new ArrayList<UploadListModel>();
		try {
			List<UploadListModel> recordList = dbUtils.findAll(Selector.from(
					UploadListModel.class).where("status", "!=",
					2));// 根据status查询未完成的上传记录
			if (recordList != null) {
				uploadRecordList.addAll(recordList);// list添加task
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// For each record, attaches the files with the same shareId whose progress is below 1 and
		// resets the status to 0. For example, files at progress 1, 0.4 and 0 leave two attached.
		// If that file query throws, the record gets a null file list.
		for (int i = 0; i < uploadRecordList.size(); i++) {
			String shareId = uploadRecordList.get(i).getShareId();
			List<UploadFile> fileList = null;
			try {
				fileList = dbUtils.findAll(Selector.from(UploadFile.class)
						.where("shareId", "=", shareId).and("progress", "<", 1));// 根据shareId查询未上传完的文件
			} catch (DbException e) {
				e.printStackTrace();
			}
			uploadRecordList.get(i).setStatus(0);//修改本地数据
			uploadRecordList.get(i).setUploadFile(fileList);
		}
		if (!uploadRecordList.isEmpty()) {
			try {
				// The reset statuses are written back before the tasks are queued. A failed update
				// is only printed, and queuing still happens.
				dbUtils.updateAll(uploadRecordList);
			} catch (DbException e) {
				e.printStackTrace();
			}
			UploadFileManager uploadFileManager = UploadFileManager
					.getInstance();
			// The manager is cleared first, so earlier tasks are dropped and only the records
			// found here are queued.
			uploadFileManager.clear();
			uploadFileManager.setContext(this);
			uploadFileManager.addTaskLists(uploadRecordList);
		}
	}
}
