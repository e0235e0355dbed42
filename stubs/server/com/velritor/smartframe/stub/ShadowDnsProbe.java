// Stand-in for Android's own java.net on one call: the Qiniu SDK's DNS library (happy-dns) learns the
// phone's address by connecting a UDP socket to 114.114.114.114:53 (nothing is sent). Android keeps a
// failed UDP connect as pending and answers the local address; the JVM throws UncheckedIOException
// instead (no route, or the loopback guard), which would end every upload. Registered in
// robolectric.properties.
package com.velritor.smartframe.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.qiniu.android.dns.Network", isInAndroidSdk = false)
public class ShadowDnsProbe {

    /** The local address of a UDP socket whose connect found no route: the unbound one. */
    @Implementation
    protected static String getIp() {
        // A fixed value; the real method returns the probe socket's local address.
        return "0.0.0.0";
    }
}
