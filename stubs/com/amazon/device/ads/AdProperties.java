// Stand-in for Amazon Mobile Ads SDK AdProperties.
package com.amazon.device.ads;

public class AdProperties {
}
