// Stand-in for the AdMarvel (Opera Mediaworks) SDK AdMarvelUtils.
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public final class AdMarvelUtils {
    public enum ErrorReason { NO_NETWORK_CONNECTIVITY, NO_AD_FOUND, INTERNAL_ERROR }

    public enum SDKAdNetwork { ADMARVEL, GOOGLEPLAY, AMAZON }

    private AdMarvelUtils() {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void initialize(Activity activity, Map<String, String> publisherIds) {
    }

    public static void uninitialize(Activity activity) {
    }
}
