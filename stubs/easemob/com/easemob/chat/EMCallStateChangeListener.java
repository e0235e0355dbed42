// Stand-in for the Easemob 2.x SDK's com.easemob.chat.EMCallStateChangeListener with its nested
// CallState and CallError enums (names and strings as in the SDK, DISCONNNECTED included).
package com.easemob.chat;

public interface EMCallStateChangeListener {

    enum CallState {
        CONNECTING, CONNECTED, ACCEPTED, DISCONNNECTED
    }

    enum CallError {
        ERROR_NONE("error_none"), ERROR_TRANSPORT("error_transport"), ERROR_INAVAILABLE("error_inavailable"),
        REJECTED("rejected"), ERROR_NORESPONSE("error_noresponse"), ERROR_BUSY("busy");

        private final String text;

        CallError(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    void onCallStateChanged(CallState callState, CallError error);
}
