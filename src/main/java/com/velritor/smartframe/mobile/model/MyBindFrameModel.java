package com.velritor.smartframe.mobile.model;

import java.util.List;

/**
 * One bound frame from Frames/GetBindFrame, with the pending requests to it. The list screen
 * flattens it into BindFrameModel rows.
 */
public class MyBindFrameModel {

    /**
     * The bound frame's own id. Each request carries its own ids.
     */
    private long frameId;
    private String canseeNum;
    private String avatar;
    private String remark;
    private String birthday;
    private List<RequestFriend> friend;

    public long getFrameId() {
        return frameId;
    }

    public String getCanseeNum() {
        return canseeNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getRemark() {
        return remark;
    }

    public String getBirthday() {
        return birthday;
    }

    public List<RequestFriend> getFriend() {
        return friend;
    }

    /**
     * A pending request: from a user (userId > 0, frameId 0) or from a frame (frameId > 0).
     */
    public static class RequestFriend {
        /**
         * Whichever of userId or frameId is set marks the sender: the user fields go with userId,
         * the frame fields with frameId.
         */
        private long userId;
        private String userTel;
        private String userName;
        private String userAvatar;
        /**
         * 0 for a request from a user.
         */
        private long frameId;
        private String canseeNum;
        private String frameAvatar;

        public long getUserId() {
            return userId;
        }

        public String getUserTel() {
            return userTel;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserAvatar() {
            return userAvatar;
        }

        public long getFrameId() {
            return frameId;
        }

        public String getCanseeNum() {
            return canseeNum;
        }

        public String getFrameAvatar() {
            return frameAvatar;
        }
    }
}
