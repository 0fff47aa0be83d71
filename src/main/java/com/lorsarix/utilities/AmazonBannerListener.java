/*
 * Bridges Amazon banner ad callbacks to the Google mobile ads custom-event banner listener. Load
 * failures become AdRequest error codes, and each outcome is reported through
 * BannerAdHelper.trackEvent under "Amazon-CE"/"Banner". A successful load is passed on as a
 * displayed banner only when the owning AmazonCustomEventBanner has not set cannotProvideAd.
 */
package com.lorsarix.utilities;

import android.view.View;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.lorsarix.utilities.ads.BannerAdHelper;

final class AmazonBannerListener implements AdListener {
	
	final CustomEventBannerListener listener;
	final AmazonCustomEventBanner banner;
	
	AmazonBannerListener(AmazonCustomEventBanner banner, CustomEventBannerListener listener) {
		this.banner = banner;
		this.listener = listener;
	}
	
	@Override
	public final void onAdCollapsed(Ad ad) {
		new StringBuilder("onAdCollapsed: arg0 ").append(ad);
	}

	@Override
	public final void onAdDismissed(Ad ad) {
		new StringBuilder("onAdDismissed: arg0 ").append(ad);
	}

	@Override
	public final void onAdExpanded(Ad ad) {
		new StringBuilder("onAdExpanded: arg0 ").append(ad);
	}

	@Override
	public final void onAdFailedToLoad(Ad ad, AdError error) {	
		// Matches on the error code's name; any name other than the three listed falls through to
		// ERROR_CODE_INTERNAL_ERROR.
		String errorCode = error.getCode().toString();
		if (errorCode.equals("REQUEST_ERROR"))
			listener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST);
		else if (errorCode.equals("NETWORK_ERROR"))
			listener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR);
		else if (errorCode.equals("NO_FILL"))
			listener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL);
		else
			listener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR);
		
		BannerAdHelper.trackEvent("Amazon-CE", "Banner", "Fail");
	}

	@Override
	public final void onAdLoaded(Ad ad, AdProperties properties) {
		new StringBuilder("onAdLoaded: ad ").append(ad).append(" arg1 ").append(properties);
		
		// Even a successful Amazon load is reported upstream as no fill, and counted as a Fail,
		// when the banner has flagged cannotProvideAd.
		if (banner.cannotProvideAd) {
			listener.onAdFailedToLoad(com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL);
			BannerAdHelper.trackEvent("Amazon-CE", "Banner", "Fail");
		} else {
			// The Ad is cast to View, so an ad object that is not a View throws ClassCastException
			// here.
			listener.onAdLoaded((View) ad);
			BannerAdHelper.trackEvent("Amazon-CE", "Banner", "Display");
		}
	}
}
