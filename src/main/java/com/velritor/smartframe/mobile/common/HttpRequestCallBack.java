/*
 * Base callback for xUtils string requests that unwraps the server's JSON envelope of status, msg
 * and data. onSuccess parses the envelope and converts data to T. It then calls updateSuccess when
 * status is "0" and updateFaild otherwise. onFailure maps the transport error text to a message
 * for updateHttpError. Both error paths hide the waiting dialog of the owning activity or fragment
 * and show a toast.
 */
package com.velritor.smartframe.mobile.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.velritor.smartframe.mobile.FrameAplication;
import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.BaseActivity;
import com.velritor.smartframe.mobile.fragment.BaseFragment;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.GsonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求 回调类<br>
 * <p/>
 * 根据 HTTP 返回结果 转换成对应的对象，回调更新UI方法<br>
 *
 */
public abstract class HttpRequestCallBack<T> extends RequestCallBack<String> {

    /**
     * Only one of context and fragment is set, by whichever constructor ran; the other stays null
     * and fails the instanceof checks below.
     */
    private Class<T> responseClass;
    private Context context;
    private Fragment fragment;

    public HttpRequestCallBack(Context context, Class<T> responseClass) {
        super();
        this.context = context;
        this.responseClass = responseClass;
    }

    public HttpRequestCallBack(Fragment fragment, Class<T> responseClass) {
        super();
        this.fragment = fragment;
        this.responseClass = responseClass;
    }

    /**
     * 请求失败
     *
     * @param e
     * @param msg
     */
    @Override
    public void onFailure(HttpException e, String msg) {
        // Errors are told apart by text in msg: one naming ConnectTimeoutException gives the
        // time-out text, one containing "refused" gives the no-network text, and anything else
        // gives the generic failure text.
        LogUtils.d("接口调用失败onFailure()--" + getRequestUrl() + "-->" + msg);
        /*
         * 连接超时
		 */
        if (msg.contains(ConnectTimeoutException.class.getSimpleName())) {
            updateHttpError(FrameAplication.getContext().getResources().getText(R.string.time_out).toString());
        }
		/*
		 * java.net.ConnectException: failed to connect to
		 */
        else if (msg.indexOf("refused") > -1) {
            updateHttpError(FrameAplication.getContext().getResources().getText(R.string.network_not_exist).toString());
        } else {
            updateHttpError(FrameAplication.getContext().getResources().getText(R.string.network_request_failure).toString());
        }
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        LogUtils.d("接口调用成功onSuccess()--" + getRequestUrl() + "-->" + responseInfo.result);
        try {
            // A body that is not JSON throws here and ends in updateFaild with no status or
            // message.
            JSONObject jsonObject = new JSONObject(responseInfo.result);
            String status = jsonObject.optString("status");
            String msg = jsonObject.optString("msg");
            String data = jsonObject.optString("data");
            HTTPResponse<T> response = new HTTPResponse<T>();
            response.setStatus(status);
            response.setMsg(msg);
            if (data != null) {
                // True when T is String or a supertype of it, so the raw data text is passed
                // through; any other class is deserialised from data with Gson.
                if (responseClass.isAssignableFrom(String.class)) {
                    response.setData((T) data);
                } else {
                    response.setData(GsonUtil.json2T(data, responseClass));
                }
            }
            //接口返回 数据成功
            if (TextUtils.equals(response.getStatus(), "0")) {
                // Status "0" is the only success value; any other, including an absent status that
                // optString turns into "", goes to updateFaild.
                updateSuccess(response.getData());
            } else {
                LogUtils.e(response.getStatus() + ":" + response.getMsg());
                updateFaild(response.getStatus(), response.getMsg());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            //返回的不是JSON，按解析失败处理
            updateFaild(null, null);
        }
    }

    /**
     * 解析成功<br/>
     * <p/>
     * 回调方法
     *
     * @param t
     */
    public abstract void updateSuccess(T t);

    /**
     * 解析失败<br/>
     * <p/>
     * 回调方法
     *
     * @param status
     * @param msg
     */
    public void updateFaild(String status, String msg) {
        // This is where the waiting dialog is hidden on failure, so an override should call super
        // or hide it itself.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).hideWaitingDialog();
        }
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).hideWaitingDialog();
        }
        // A null or empty msg falls back to the generic unknown-error text.
        if (!TextUtils.isEmpty(msg)) {
            AlertToast.alert(msg);
        } else {
            AlertToast.alert(R.string.validator_unkonw_error);
        }
    }

    /**
     * HTTP连接 错误<br>
     * <p/>
     * 回调方法
     * <p/>
     *
     */
    public void updateHttpError(String errorMsg) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).hideWaitingDialog();
        }
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).hideWaitingDialog();
        }
        AlertToast.alert(errorMsg);
    }
}
