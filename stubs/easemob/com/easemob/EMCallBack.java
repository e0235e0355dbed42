// Stand-in for the Easemob 2.x SDK's com.easemob.EMCallBack (result of an asynchronous chat call).
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onProgress(int progress, String status);

    void onError(int code, String message);
}
