/*
 * Holds one permission name constant as a nested static string.
 */
package com.velritor.smartframe.mobile;

public final class Manifest {
    public static final class permission {
        public static final String mobile = "getui.permission.GetuiService.com.cansee.smartframe.mobile";
    }
}
