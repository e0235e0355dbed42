// Stand-in for the Easemob 2.x SDK's com.easemob.chat.EMChatManager: login for the given account and
// one call at a time, with no server. What the far side does happens only through the remote*
// methods below, called by a test. Callbacks come on the main looper.
package com.easemob.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.chat.EMCallStateChangeListener.CallError;
import com.easemob.chat.EMCallStateChangeListener.CallState;
import com.easemob.exceptions.EMServiceNotReadyException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private static final EMChatManager instance = new EMChatManager();

    private final List<EMCallStateChangeListener> listeners = new CopyOnWriteArrayList<EMCallStateChangeListener>();
    private String currentUser;
    // the other side of the current call, null when there is none
    private String callPeer;

    public static EMChatManager getInstance() {
        return instance;
    }

    public String getIncomingCallBroadcastAction() {
        return EMChat.getInstance().appContext.getPackageName() + ".incomingcall";
    }

    /**
     * The password is ignored and login always succeeds here, while the SDK checks it with the
     * server and reports a wrong one through onError.
     */
    public void login(final String user, String pwd, final EMCallBack callback) {
        post(new Runnable() {
            public void run() {
                currentUser = user;
                callback.onSuccess();
            }
        });
    }

    public void logout() {
        currentUser = null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * Does nothing here, while the SDK loads the stored conversations into memory.
     */
    public void loadAllConversations() {
    }

    public void addCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.add(listener);
    }

    public void addVoiceCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.remove(listener);
    }

    public void makeVideoCall(String to) throws EMServiceNotReadyException {
        makeCall(to);
    }

    public void makeVoiceCall(String to) throws EMServiceNotReadyException {
        makeCall(to);
    }

    private void makeCall(String to) throws EMServiceNotReadyException {
        if (currentUser == null) {
            throw new EMServiceNotReadyException("not logged in");
        }
        callPeer = to;
        report(CallState.CONNECTING, CallError.ERROR_NONE);
        report(CallState.CONNECTED, CallError.ERROR_NONE);
    }

    public void answerCall() {
        if (callPeer != null) {
            report(CallState.ACCEPTED, CallError.ERROR_NONE);
        }
    }

    public void rejectCall() {
        disconnect(CallError.ERROR_NONE);
    }

    public void endCall() {
        disconnect(CallError.ERROR_NONE);
    }

    // --- the far side (tests only) ---

    /** The callee answers the call placed. */
    public void remoteAnswer() {
        answerCall();
    }

    /** The callee refuses the call. */
    public void remoteReject() {
        disconnect(CallError.REJECTED);
    }

    /** The callee is busy. */
    public void remoteBusy() {
        disconnect(CallError.ERROR_BUSY);
    }

    /** The callee is offline: the service can't reach it. */
    public void remoteUnavailable() {
        disconnect(CallError.ERROR_INAVAILABLE);
    }

    /** Nobody answers (the caller gives up on an incoming call likewise). */
    public void remoteNoAnswer() {
        disconnect(CallError.ERROR_NORESPONSE);
    }

    /** The other side hangs up. */
    public void remoteHangUp() {
        disconnect(CallError.ERROR_NONE);
    }

    /** {@code from} calls in; {@code type} is "video" or "voice". */
    public void remoteCall(String from, String type) {
        callPeer = from;
        Intent intent = new Intent(getIncomingCallBroadcastAction());
        intent.setPackage(EMChat.getInstance().appContext.getPackageName());
        intent.putExtra("from", from);
        intent.putExtra("type", type);
        EMChat.getInstance().appContext.sendBroadcast(intent);
    }

    private void disconnect(CallError error) {
        if (callPeer != null) {
            callPeer = null;
            report(CallState.DISCONNNECTED, error);
        }
    }

    private void report(final CallState state, final CallError error) {
        post(new Runnable() {
            public void run() {
                for (EMCallStateChangeListener listener : listeners) {
                    listener.onCallStateChanged(state, error);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
