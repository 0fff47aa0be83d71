// Stand-in for Google Mobile Ads (play-services-ads) mediation MediationAdRequest.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
