// Stand-in for Amazon Mobile Ads SDK AdRegistration.
package com.amazon.device.ads;

public final class AdRegistration {
    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
    }
}
