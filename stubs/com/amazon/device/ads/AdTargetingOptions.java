// Stand-in for Amazon Mobile Ads SDK AdTargetingOptions.
package com.amazon.device.ads;

public class AdTargetingOptions {
    public AdTargetingOptions() {
    }
}
