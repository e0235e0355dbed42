// Stand-in for xUtils 2 com.lidroid.xutils.http.callback.RequestCallBack: the callbacks of a request,
// all called on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
    private String requestUrl;

    public RequestCallBack() {
    }

    /** The URL requested, with its query string. */
    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * Unlike xUtils, no onStart or onLoading calls are made; only one of these two.
     */
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
