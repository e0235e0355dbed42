/*
 * Lets the user view and change two settings of one frame, chosen by the "frame_id" intent extra:
 * how long the screen stays on before it sleeps, and a daily do-not-disturb range. On creation the
 * switch state is read from local preferences, then the server's settings are fetched and copied
 * into shared fields: screenOnTime, the start and end hours and minutes, and their "H:MM" strings.
 * The sleep dialog, the range dialog and the switch edit those same fields and push changes
 * through doSettings. doSettings posts setType "1" with the delay in milliseconds, or setType "2"
 * with the range as "start-end" or an empty value. The labels are rebuilt from the fields after a
 * load or a change.
 */
package com.velritor.smartframe.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.FrameSettingsModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.GsonUtil;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.SlideSwitch;
import com.velritor.smartframe.mobile.view.slidedatetimepicker.CustomTimePicker;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout and the ViewInject fields below are declared through xUtils annotations.
 */
@ContentView(R.layout.activity_myframe_control)
public class MyframeControlActivity extends BaseActivity {

    @ViewInject(R.id.screen_on_detials_tv)
    private TextView screenOnDetialsTv;
    @ViewInject(R.id.swit_no_disturb)
    private SlideSwitch noDisturb;
    @ViewInject(R.id.myframe_control_no_disturb_time_tv)
    private TextView noDisturbTimeTv;

    private NumberPicker minutePicker;

    private List<String> displayedValues;

    /**
     * Minute step of the do-not-disturb pickers. The pickers hold a step index from 0 to 3, and
     * the minutes are index × 15, so index 3 gives 45.
     */
    private static int TIME_PICKER_INTERVAL = 15;

    /**
     * Sleep delay in milliseconds, in the form sent to and read from the server; 60 * 1000 is one
     * minute. Only 1, 5, 10 and 30 minutes match a dialog choice.
     */
    private int screenOnTime = 60 * 1000;
    /**
     * The range is kept both as numbers and as "H:MM" strings, and the two forms must stay in
     * step. The strings are sent to the server, while the numbers drive the pickers and
     * getShowDistrubTime. The defaults, 21:00 to 6:00, cross midnight.
     */
    private int startHour = 21;
    private int endHour = 6;

    private String startTime = "21:00";
    private String endTime = "6:00";
    /**
     * Mirrors the switch and the "no_disturb_status" preference, and is on when nothing is stored.
     */
    private boolean needSettingNoDisturb;
	private String frameId;

    private int startMinute = 0;
	private int endMinute =0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // frameId goes with every request; getStringExtra gives null if the intent has no
        // "frame_id" extra.
        frameId = getIntent().getStringExtra("frame_id");
        setTitleContent(getString(R.string.title_control_jiabao));

        initView();

        // The server response arrives later and overwrites the fields and labels set up by
        // initView.
        doGetSettings();
    }

    private void initView() {
        // The switch state comes only from the local preference, not from the server response.
        needSettingNoDisturb = PreferenceHelper.readBoolean(this, "global_preference", "no_disturb_status", true);
        noDisturb.setState(needSettingNoDisturb);
        noDisturb.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
            	needSettingNoDisturb = true;
            	PreferenceHelper.write(MyframeControlActivity.this, "global_preference", "no_disturb_status", true);
                // Turning on sends the range now held in the fields, for example "21:00-6:00".
                doSettings("2", startTime + "-" + endTime);
            }

            @Override
            public void close() {
            	needSettingNoDisturb = false;
            	PreferenceHelper.write(MyframeControlActivity.this, "global_preference", "no_disturb_status", false);
                // Turning off resets the range to the 21:00 to 6:00 default and shows it in the
                // label as daily to next day. It then sends an empty value for setType 2.
                startTime = "21:00";
                endTime = "6:00";
                startHour = 21;
                startMinute = 0;
                endHour = 6;
                endMinute = 0;
                noDisturbTimeTv.setText("开启后，无消息弹出，默认为每日" + startTime +  "-次日" + endTime);
                doSettings("2", "");
            }
        });
    }

    @SuppressLint("InflateParams")
    @OnClick(R.id.screen_on_ll)
    public void changeScreenTime(View v) {
        // 修改屏幕时间
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_change_screen_time, null);
        // On API 16 and lower, the dialog content gets 15 dp of padding on the left and right.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
        }

        TextView tv = (TextView) mView.findViewById(R.id.dialog_title_tv);
        tv.setText("休眠");

        RadioGroup timeRg = (RadioGroup) mView.findViewById(R.id.dialog_change_screen_rg);
        // Preselects the button that matches the current delay. Any other value, such as one read
        // from the server, falls back to the 1-minute button.
        switch (screenOnTime) {
            case 1 * 60 * 1000:
                timeRg.check(R.id.dialog_change_screen_rb_01);
                break;
            case 5 * 60 * 1000:
                timeRg.check(R.id.dialog_change_screen_rb_02);
                break;
            case 10 * 60 * 1000:
                timeRg.check(R.id.dialog_change_screen_rb_03);
                break;
            case 30 * 60 * 1000:
                timeRg.check(R.id.dialog_change_screen_rb_04);
                break;
            default:
                timeRg.check(R.id.dialog_change_screen_rb_01);
                break;
        }
        timeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The field changes as soon as a button is checked, before the sure button is
                // pressed.
                switch (checkedId) {
                    case R.id.dialog_change_screen_rb_01:
                        screenOnTime = 1 * 60 * 1000;
                        break;
                    case R.id.dialog_change_screen_rb_02:
                        screenOnTime = 5 * 60 * 1000;
                        break;
                    case R.id.dialog_change_screen_rb_03:
                        screenOnTime = 10 * 60 * 1000;
                        break;
                    case R.id.dialog_change_screen_rb_04:
                        screenOnTime = 30 * 60 * 1000;
                        break;
                    default:
                        break;
                }
            }
        });

        final Dialog dialog = new Dialog(this, R.style.Base_Dialog);
        mView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        mView.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the delay in milliseconds and shows it in whole minutes, so 300000 shows
                // as 5.
                doSettings("1", screenOnTime + "");
                screenOnDetialsTv.setText("无操作后" + screenOnTime / 60 / 1000 + "分钟休眠");
                dialog.dismiss();
            }
        });

        dialog.setContentView(mView);
        dialog.show();
    }

    @OnClick(R.id.no_distrub_ll)
    public void settingNoDistrub(View v) {
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_no_distrub_time, null);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
        }
        final TextView titleTv = (TextView) mView.findViewById(R.id.dialog_title_tv);
        // The title shows the formatted range and is refreshed whenever either picker changes.
        titleTv.setText(getShowDistrubTime());

        final CustomTimePicker wv_start_time = (CustomTimePicker) mView.findViewById(R.id.wv_start_time);
        final CustomTimePicker wv_end_time = (CustomTimePicker) mView.findViewById(R.id.wv_end_time);

        // The pickers start from the current fields, which may have been filled from the server by
        // doGetSettings; the minute picker takes the index of the 15-minute step.
        wv_start_time.setIs24HourView(true);
        wv_start_time.setCurrentHour(startHour);
        wv_start_time.setCurrentMinute(startMinute / TIME_PICKER_INTERVAL);

        wv_end_time.setIs24HourView(true);
        wv_end_time.setCurrentHour(endHour);
        wv_end_time.setCurrentMinute(endMinute / TIME_PICKER_INTERVAL);

        // Narrowing the picker to 0..3 keeps the index set above, because any minute from 0 to 59
        // divided by 15 gives 0 to 3.
        setTimePickerInterval(wv_start_time);
        setTimePickerInterval(wv_end_time);

        wv_start_time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // The picker's minute is a step index. % 4 keeps it within 0..3 and × 15 turns it
                // into minutes, so index 2 gives 30 and startTime becomes "21:30". Only the minute
                // is zero-padded, so six o'clock reads "6:00".
                startHour = wv_start_time.getCurrentHour(); //获取当前的小时
                startMinute = wv_start_time.getCurrentMinute() % 4 * TIME_PICKER_INTERVAL; //获取当前的分钟
                startTime = startHour+":"+String.format("%02d", startMinute);
                titleTv.setText(getShowDistrubTime());

            }
        });
        wv_end_time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                endHour = wv_end_time.getCurrentHour();//获取当前的小时
                endMinute = wv_end_time.getCurrentMinute() % 4 * TIME_PICKER_INTERVAL;//获取当前的分钟
                endTime = endHour+":"+String.format("%02d", endMinute);
                titleTv.setText(getShowDistrubTime());
            }
        });
        final Dialog dialog = new Dialog(this, R.style.Base_Dialog);
        dialog.setContentView(mView);
        // Cancelling (button or back key) puts back the range the dialog opened with.
        final int oldStartHour = startHour, oldStartMinute = startMinute, oldEndHour = endHour, oldEndMinute = endMinute;
        final String oldStartTime = startTime, oldEndTime = endTime;
        // dialog.cancel(), called by the cancel button or the back key, runs this listener.
        // dismiss() in the sure button does not, so confirmed edits stay in the fields.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface d) {
                startHour = oldStartHour;
                startMinute = oldStartMinute;
                endHour = oldEndHour;
                endMinute = oldEndMinute;
                startTime = oldStartTime;
                endTime = oldEndTime;
            }
        });

        mView.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        mView.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(startTime)) {
                    AlertToast.alert("请选择开始时间");
                } else if (TextUtils.isEmpty(endTime)) {
                    AlertToast.alert("请选择结束时间");
                } else {
                    doSettings("2", startTime + "-" + endTime);
                    // The label reuses the dialog title, which already holds the formatted range.
                    noDisturbTimeTv.setText("开启后，无消息弹出，" + titleTv.getText());
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
    
    /**
     * 获取要显示的时间
     */
    private String getShowDistrubTime() {
    	String disTime ;
    	// Compares the end with the start, hour first and then minute. A later end gives
    	// "每日start-end", an equal end gives "全天" (all day), and an earlier end means the range
    	// crosses midnight and puts "次日" (next day) before the end. For 21:00 to 6:00, 6 < 21, so
    	// the result is "每日21:00-次日6:00".
    	if(endHour>startHour||(endHour==startHour&&endMinute>startMinute)){
    		disTime = "每日"+startTime + "-" + endTime;
    	}else{
    		if(endHour==startHour&&endMinute==startMinute){
    			disTime = "全天";
    		}else{
    			disTime = "每日"+startTime + "-次日" + endTime;
    		}
    	}
    	return disTime;
    }

    /**
     * Finds the platform's internal minute NumberPicker by its resource name and limits it to
     * four values. If the lookup fails, the exception is only printed and the picker keeps its usual
     * 0-59 minutes.
     */
    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            // The id is looked up in the system resources, so this depends on the platform's own
            // TimePicker layout.
            int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");

            // minutePicker and displayedValues are fields overwritten on each call, so after both
            // calls they refer to the end picker.
            minutePicker = (NumberPicker) timePicker.findViewById(minuteId);

            // Values 0..3 are indexes into displayedValues. The list holds 00, 15, 30, 45 twice,
            // and with the maximum at 3 only its first four entries are shown.
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(3);

            displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the waiting dialog and posts one setting. In the code here, the dialog is hidden only
     * in the success callback, which also shows a confirmation toast.
     */
    private void doSettings(String setType,String setValue) {
		showWaitingDialog();
    	HttpUtils mHttpUtils = new HttpUtils();
    	//设置请求参数
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// Requires a user model to be set in GlobalConfig, since its id is read here.
		params.addBodyParameter("userId", GlobalConfig.getInstance().getUserModel().getId()+"");
		params.addBodyParameter("frameId", frameId);
		params.addBodyParameter("setType", setType);
		params.addBodyParameter("setValue", setValue);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.frameservice.example/api/Users/Settings", params, new HttpRequestCallBack<String>(this, String.class) {
			@Override
			public void updateSuccess(String model) {//请求成功后会回调此方法
				hideWaitingDialog();
				AlertToast.alert("操作成功!");
			}
		});
    }
    
    /**
     * Fetches every setting of the frame as a JSON list of FrameSettingsModel, applies types 1 and
     * 2, and skips any other type.
     */
    private void doGetSettings() {
		showWaitingDialog();
    	HttpUtils mHttpUtils = new HttpUtils();
    	//设置请求参数
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addQueryStringParameter("userId", GlobalConfig.getInstance().getUserModel().getId()+"");
		params.addQueryStringParameter("frameId", frameId);
		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.frameservice.example/api/Users/GetSettings", params, new HttpRequestCallBack<String>(this, String.class) {
			@Override
			public void updateSuccess(String model) {//请求成功后会回调此方法
				List<FrameSettingsModel> settingModelList = GsonUtil.json2Collection(model, new TypeToken<List<FrameSettingsModel>>(){}.getType());
				for (FrameSettingsModel frameSettingsModel : settingModelList) {
					int type = frameSettingsModel.getSetType();
					switch(type){
						case 1:
							String timeStr = frameSettingsModel.getSetValue();
							if(!TextUtils.isEmpty(timeStr)){
								// The value is milliseconds as a decimal string; a non-numeric
								// value makes Integer.valueOf throw.
								screenOnTime = Integer.valueOf(timeStr);
								screenOnDetialsTv.setText("无操作后" + screenOnTime / 60 / 1000 + "分钟休眠");
							}
							break;
						case 2:
							String distrubTime = frameSettingsModel.getSetValue();
							if(!TextUtils.isEmpty(distrubTime)){
								// Expects "H:MM-H:MM", so "22:30-7:15" gives startHour 22,
								// startMinute 30, endHour 7 and endMinute 15. With any other
								// number of parts the fields keep their values, but the label is
								// still rebuilt from them.
								String[] temp = distrubTime.split("-");
								if (temp.length == 2) {
									startTime = temp[0];
									endTime = temp[1];
									startHour = Integer.valueOf(startTime.split(":")[0]);
									startMinute = Integer.valueOf(startTime.split(":")[1]);
									endHour = Integer.valueOf(endTime.split(":")[0]);
									endMinute = Integer.valueOf(endTime.split(":")[1]);
								}
								noDisturbTimeTv.setText("开启后，无消息弹出，" + getShowDistrubTime() );
							}
							break;
						default:
							break;
					}
				}
				// The waiting dialog is hidden only after every entry has been applied.
				hideWaitingDialog();
			}
		});
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key hides the soft keyboard and then falls through, so the default back
		// handling still runs.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			SystemTool.hideSysKeyBoard(this);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
    
}
