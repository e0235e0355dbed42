/*
 * Upgrade hook given to both DaoConfig objects in GlobalConfig; its onUpgrade body is empty, so a
 * version change runs no migration step here.
 */
package com.velritor.smartframe.mobile.common;

import com.lidroid.xutils.DbUtils;

public class FrameDbUpgradeListener implements DbUtils.DbUpgradeListener {
    public FrameDbUpgradeListener() {
    }

    @Override
    public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
    }
}
