// Stand-in for the Easemob 2.x SDK's com.easemob.chat.EMGroupManager (the app has no groups).
package com.easemob.chat;

public class EMGroupManager {

    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    /**
     * Does nothing here, while the SDK loads the stored groups into memory.
     */
    public void loadAllGroups() {
    }
}
