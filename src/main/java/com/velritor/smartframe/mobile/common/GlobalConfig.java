/*
 * Process-wide singleton holding app settings, the signed-in user and the database configs. The
 * single instance is built when the class loads. Its constructor fills the flags and the user
 * model from the "global_preference" store, so FrameAplication's context must exist before
 * GlobalConfig is first touched. Setters for persisted flags write through to preferences as well
 * as the field, while the call-state flags live only in memory. saveUserData, getUserData and
 * removeUserData keep the user keys in preferences in step with userModel.
 */
package com.velritor.smartframe.mobile.common;

import android.content.Context;

import com.velritor.smartframe.mobile.FrameAplication;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.lidroid.xutils.DbUtils;

/**
 * 全局配置类，保存一些全局可用的数据
 *
 */
public class GlobalConfig {
    /**
     * 第一次启动APP
     */
    private boolean isFirstStartApp = false;
    /**
     * Preference keys; each flag is read with the same key in the constructor and written with it
     * in its setter.
     */
    private static final String ISFIRSTSTARTAPP = "isFirstStartApp";
    /**
     * WIFI自动切换
     */
    private boolean switchWifi = true;
    private static final String SWITCHWIFI = "switchWifi";
    /**
     * 3G网络传送
     */
    private boolean net3GStatus = true;
    private static final String NET3GSTATUS = "net3GStatus";
    /**
     * 第一次进入frame
     */
    private boolean isGuidanceFrame = false;
    private static final String ISGUIDANCEFRAME = "isGuidanceFrame";
    private boolean isGuidanceMain = false;
    private static final String ISGUIDANCEMAIN = "isGuidanceMain";
    /**
     * 是否处在视频通话中
     */
    private boolean isVideoCall;
    /**
     * 是否处在语音通话中
     */
    private boolean isVoiceCall;
    /**
     * 是否在使用手机通话
     */
    private boolean isPhoneCall;

    /**
     * Built lazily by its getter and reused until cleared.
     */
    private DbUtils.DaoConfig userDaoConfig;

    private DbUtils.DaoConfig globalDaoConfig;

    /**
     * Precondition: a user model must be set, because the database name is built from its id.
     */
    public DbUtils.DaoConfig getUserDaoConfig() {
        if (userDaoConfig == null) {
            userDaoConfig = new DbUtils.DaoConfig(FrameAplication.getContext());
            // One database per user, e.g. user id 42 gives "smartframe_mobile_user_42".
            userDaoConfig.setDbName(DBNAME_USER + "_" + this.userModel.getId());
            userDaoConfig.setDbUpgradeListener(new FrameDbUpgradeListener());
            userDaoConfig.setDbVersion(DBVERSION);
        }
        return userDaoConfig;
    }

    public void setUserDaoConfig(DbUtils.DaoConfig userDaoConfig) {
        this.userDaoConfig = userDaoConfig;
    }

    /**
     * Shared database for data not tied to a user; unlike the user config it is not cleared by
     * removeUserData.
     */
    public DbUtils.DaoConfig getGlobalDaoConfig() {
        if(globalDaoConfig == null){
            globalDaoConfig = new DbUtils.DaoConfig(FrameAplication.getContext());
            globalDaoConfig.setDbName(DBNAME_GLOBAL);
            // Both configs take DBVERSION, so raising it changes the version of the global
            // database and of every user database at once.
            globalDaoConfig.setDbUpgradeListener(new FrameDbUpgradeListener());
            globalDaoConfig.setDbVersion(DBVERSION);
        }
        return globalDaoConfig;
    }

    public void setGlobalDaoConfig(DbUtils.DaoConfig globalDaoConfig) {
        this.globalDaoConfig = globalDaoConfig;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    public String getHxUser() {
        return hxUser;
    }

    public void setHxUser(String hxUser) {
        this.hxUser = hxUser;
    }

    public String getHxPass() {
        return hxPass;
    }

    public void setHxPass(String hxPass) {
        this.hxPass = hxPass;
    }

    public static final int LOGIN_CACHE_TIME = 15;
    public static final String DBNAME_GLOBAL = "smartframe_mobile";
    public static final String DBNAME_USER = "smartframe_mobile_user";
    public static final String DBNAME_UPLOAD = "smartframe_mobile_upload";
    public static final int DBVERSION = 5;
    private UserModel userModel;
    private String hxUser;
    private String hxPass;
    /**
     * Created eagerly during class initialisation; getInstance returns this object every time.
     */
    private static GlobalConfig instance = new GlobalConfig();

    /**
     * The stored user is read first, then each flag. isFirstStartApp, switchWifi and net3GStatus
     * default to true when no value is stored, while the two guidance flags take the helper's own
     * default.
     */
    private GlobalConfig() {
        if (this.userModel == null) {
            this.getUserData();
        }
        this.isFirstStartApp = PreferenceHelper.readBoolean(FrameAplication.getContext(), "global_preference", ISFIRSTSTARTAPP, true);
        this.isGuidanceMain = PreferenceHelper.readBoolean(FrameAplication.getContext(), "global_preference", ISGUIDANCEMAIN);
        this.isGuidanceFrame = PreferenceHelper.readBoolean(FrameAplication.getContext(), "global_preference", ISGUIDANCEFRAME);
        this.switchWifi = PreferenceHelper.readBoolean(FrameAplication.getContext(), "global_preference", SWITCHWIFI, true);
        this.net3GStatus = PreferenceHelper.readBoolean(FrameAplication.getContext(), "global_preference", NET3GSTATUS, true);
    }

    public static GlobalConfig getInstance() {
        return instance;
    }

    public boolean isFirstStartApp() {
        return isFirstStartApp;
    }

    /**
     * Each persisted setter updates the field and writes the same value under its key, so the next
     * process start reads it back in the constructor.
     */
    public void setFirstStartApp(boolean isFirstStartApp) {
        this.isFirstStartApp = isFirstStartApp;
        PreferenceHelper.write(FrameAplication.getContext(), "global_preference", ISFIRSTSTARTAPP, isFirstStartApp);
    }

    public boolean isGuidanceMain() {
        return isGuidanceMain;
    }

    public void setGuidanceMain(boolean isGuidanceMain) {
        this.isGuidanceMain = isGuidanceMain;
        PreferenceHelper.write(FrameAplication.getContext(), "global_preference", ISGUIDANCEMAIN, isGuidanceMain);
    }

    public boolean isNet3GStatus() {
        return net3GStatus;
    }

    public void setNet3GStatus(boolean net3gStatus) {
        this.net3GStatus = net3gStatus;
        PreferenceHelper.write(FrameAplication.getContext(), "global_preference", NET3GSTATUS, net3gStatus);
    }

    public boolean isGuidanceFrame() {
        return isGuidanceFrame;
    }

    public boolean isSwitchWifi() {
        return switchWifi;
    }

    public void setSwitchWifi(boolean switchWifi) {
        PreferenceHelper.write(FrameAplication.getContext(), "global_preference", SWITCHWIFI,
                switchWifi);
        this.switchWifi = switchWifi;
    }

    /**
     * The three call flags are not written to preferences and start false in each new process.
     */
    public boolean isVideoCall() {
        return isVideoCall;
    }

    public void setVideoCall(boolean isVideoCall) {
        this.isVideoCall = isVideoCall;
    }

    public boolean isVoiceCall() {
        return isVoiceCall;
    }

    public void setVoiceCall(boolean isVoiceCall) {
        this.isVoiceCall = isVoiceCall;
    }

    public boolean isPhoneCall() {
        return isPhoneCall;
    }

    public void setPhoneCall(boolean isPhoneCall) {
        this.isPhoneCall = isPhoneCall;
    }

    public void setGuidanceFrame(boolean isGuidanceFrame) {
        this.isGuidanceFrame = isGuidanceFrame;
        PreferenceHelper.write(FrameAplication.getContext(), "global_preference", ISGUIDANCEFRAME, isGuidanceFrame);
    }

    /**
     * Writes every user field under its own key, then records the save time and makes this user
     * current; getUserData reads the same keys back on the next start.
     */
    public void saveUserData(Context context, UserModel user) {
        PreferenceHelper.write(context, "global_preference", "id", user.getId());
        PreferenceHelper.write(context, "global_preference", "password", user.getPassword());
        PreferenceHelper.write(context, "global_preference", "address", user.getAddress());
        PreferenceHelper.write(context, "global_preference", "area", user.getArea());
        PreferenceHelper.write(context, "global_preference", "birthday", user.getBirthday());
        PreferenceHelper.write(context, "global_preference", "city", user.getCity());
        PreferenceHelper.write(context, "global_preference", "photo", user.getPhoto());
        PreferenceHelper.write(context, "global_preference", "profession", user.getProfession());
        PreferenceHelper.write(context, "global_preference", "province", user.getProvince());
        PreferenceHelper.write(context, "global_preference", "userName", user.getUserName());
        PreferenceHelper.write(context, "global_preference", "userSex", user.getUserSex());
        PreferenceHelper.write(context, "global_preference", "tel", user.getTel());
        PreferenceHelper.write(context, "global_preference", "user_preference_time", DateUtil.getCurrentTime());
        setUserModel(user);
    }

    /**
     * A stored id of 0 or more means a user was saved. When no id is stored the default of -1
     * leaves userModel null, so getUserModel returns null when nobody is signed in.
     */
    private void getUserData() {
        int id = PreferenceHelper.readInt(FrameAplication.getContext(),
                "global_preference", "id", -1);
        if (id >= 0) {
            // Each field is read with the key saveUserData wrote it under, so a key renamed in one
            // method must be renamed in the other.
            this.userModel = new UserModel();
            String passWord = PreferenceHelper.readString(FrameAplication.getContext(),
                    "global_preference", "password");
            String address = PreferenceHelper.readString(FrameAplication.getContext(),
                    "global_preference", "address");
            int area = PreferenceHelper.readInt(FrameAplication.getContext(),
                    "global_preference", "area");
            String birthday = PreferenceHelper.readString(FrameAplication.getContext(),
                    "global_preference", "birthday");
            int city = PreferenceHelper.readInt(FrameAplication.getContext(),
                    "global_preference", "city");
            String photoUrl = PreferenceHelper.readString(FrameAplication.getContext(),
                    "global_preference", "photo");
            String profession = PreferenceHelper.readString(FrameAplication.getContext(),
                    "global_preference", "profession");
            int province = PreferenceHelper.readInt(FrameAplication.getContext(),
                    "global_preference", "province");
            String realname = PreferenceHelper.readString(FrameAplication.getContext(),
                    "global_preference", "userName");
            int sex = PreferenceHelper.readInt(FrameAplication.getContext(),
                    "global_preference", "userSex");
            String tel = PreferenceHelper.readString(FrameAplication.getContext(),
                    "global_preference", "tel");
            userModel.setId(id);
            userModel.setPassword(passWord);
            userModel.setAddress(address);
            userModel.setArea(area);
            userModel.setBirthday(birthday);
            userModel.setCity(city);
            userModel.setPhoto(photoUrl);
            userModel.setProfession(profession);
            userModel.setProvince(province);
            userModel.setUserName(realname);
            userModel.setUserSex(sex);
            userModel.setTel(tel);
        }
    }

    /**
     * Removes the twelve user keys from preferences and clears the in-memory user.
     */
    public void removeUserData(Context context) {
        PreferenceHelper.remove(context, "global_preference", "id");
        PreferenceHelper.remove(context, "global_preference", "password");
        PreferenceHelper.remove(context, "global_preference", "address");
        PreferenceHelper.remove(context, "global_preference", "area");
        PreferenceHelper.remove(context, "global_preference", "birthday");
        PreferenceHelper.remove(context, "global_preference", "city");
        PreferenceHelper.remove(context, "global_preference", "photo");
        PreferenceHelper.remove(context, "global_preference", "profession");
        PreferenceHelper.remove(context, "global_preference", "province");
        PreferenceHelper.remove(context, "global_preference", "userName");
        PreferenceHelper.remove(context, "global_preference", "userSex");
        PreferenceHelper.remove(context, "global_preference", "tel");
        setUserModel(null);
        // Dropping the cached config makes the next getUserDaoConfig call build a name from the
        // new user's id instead of reusing the previous user's database.
        userDaoConfig = null;
    }
}
