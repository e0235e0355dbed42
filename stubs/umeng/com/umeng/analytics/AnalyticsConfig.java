// Stand-in for the Umeng analytics SDK's com.umeng.analytics.AnalyticsConfig: nothing to configure.
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
    }
}
