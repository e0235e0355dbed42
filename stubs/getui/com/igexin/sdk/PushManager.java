// Stand-in for the Getui push SDK's com.igexin.sdk.PushManager: initialize makes a client id and
// hands it to the app's push receiver as the push service does. Push messages (action 10001 with a
// byte[] "payload") come only from a test.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;

public class PushManager {

    /** The action the manifest registers the app's push receiver for. */
    public static final String ACTION = "com.igexin.sdk.action.smartframe";
    public static final int GET_MSG_DATA = 10001;
    public static final int GET_CLIENTID = 10002;

    private static final PushManager instance = new PushManager();

    private String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x));
            }
            clientId = sb.toString();
        }
        Bundle extras = new Bundle();
        extras.putInt("action", GET_CLIENTID);
        extras.putString("clientid", clientId);
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }
}
