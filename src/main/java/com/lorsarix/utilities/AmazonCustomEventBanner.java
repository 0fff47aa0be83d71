package com.lorsarix.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.lorsarix.utilities.ads.BannerAdHelper;

/**
 * The {@link com.lorsarix.utilities.AmazonCustomEventBanner} class is used to request banner ads
 * from Amazon that are eventually mediated by an AdMob publisher account.
 */
public class AmazonCustomEventBanner implements CustomEventBanner {

	/**
	 * Built on the first request only and reused until onDestroy clears it, so a reused layout
	 * keeps the Amazon size and layout params chosen the first time.
	 */
	AdLayout adLayout;
	boolean cannotProvideAd;
	
	/**
	 * Requests an Amazon banner that fits the requested size.
	 *
	 * @param listener The callback interface to notify AdMob's adapter of ad network events.
	 * @param context The context of the mediation ad request.
	 * @param serverParameter The custom event string from the mediation server config.
	 * @param size The requested banner ad size.
	 * @param adRequest The mediation ad request.
	 * @param customEventExtras Extras passed along with the custom event.
	 */
	public void getBannerAd(final CustomEventBannerListener listener, final Context context, String serverParameter, com.google.android.gms.ads.AdSize size, MediationAdRequest adRequest, final Object customEventExtras) {
		new StringBuilder("getBannerAd: serverParameter ").append(serverParameter).append(" adSize ").append(size);
		
		float density = context.getResources().getDisplayMetrics().density;
		int height = size.getHeightInPixels(context);
		int width = size.getWidthInPixels(context);
		
		// convert the requested pixel size to dp
		int heightDp = (int) ((height / density) + 0.5);
		int widthDp = (int) ((width / density) + 0.5);
		
		// Reset on every request so a too-small earlier request does not leave the flag set for a
		// later one that fits.
		cannotProvideAd = false;
		new StringBuilder("getAdLayout: Size - ").append(size.toString()).append(" Height ").append(heightDp).append(" Width ").append(widthDp);
		
		// Box size used for the layout params when no branch overrides it; widths of 300 to 319 dp
		// keep 300 even though SIZE_320x50 is requested.
		int adWidth = 300;
		int adHeight = 50;
		
		AdSize amazonSize = null;
		
		if (heightDp < 50 || widthDp < 300){
			/* too small for an Amazon ad: fall back to 320x50 and flag it */
			new StringBuilder("getAdLayout: Width and/or height too small (").append(widthDp).append("x").append(heightDp).append(") - Amazon cannot provide this ad");
			amazonSize = AdSize.SIZE_320x50;
			cannotProvideAd = true;
		} else if (heightDp < 90) {
			/* 320x50 or 1024x50 */
			if (widthDp >= 1024){
				amazonSize = AdSize.SIZE_1024x50;
				adWidth = 1024;
			} else if (widthDp >= 320) {
				amazonSize = AdSize.SIZE_320x50;
				adWidth = 320;
			} else {
				amazonSize = AdSize.SIZE_320x50;
			}
		} else if (heightDp < 250) {
			if (widthDp < 600) {
				/* too small for an Amazon ad: fall back to 320x50 and flag it */
				new StringBuilder("getAdLayout: Width and/or height too small (").append(widthDp).append("x").append(heightDp).append(") - Amazon cannot provide this ad");
				amazonSize = AdSize.SIZE_320x50;
				cannotProvideAd = true;
			} else {
				if (widthDp < 728){
					amazonSize = AdSize.SIZE_600x90;
					adWidth = 600;
				} else {
					amazonSize = AdSize.SIZE_728x90;
					adWidth = 728;
				}
				adHeight = 90;
			}
		} else {
			// Any height of 250 dp or more gets 300x250; the first branch already guarantees at
			// least 300 dp of width here.
			amazonSize = AdSize.SIZE_300x250;
			adHeight = 250;
		}
		
		if (adLayout == null) {
			// The context must be an Activity, otherwise this cast throws ClassCastException.
			adLayout = new AdLayout((Activity) context, amazonSize);
			
			// Converts the dp box back to pixels, anchored bottom-centre, e.g. 320x50 at density
			// 2.0 gives 640x100 px.
			FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams((int)(adWidth * density), (int)(adHeight * density), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			adLayout.setLayoutParams(adParams);
		}
		
		new StringBuilder("getAdLayout: adLayout").append(adLayout);
		
		if (adLayout == null) {
			return;
		}
		
		// Set on every request, replacing any earlier listener, because the layout may be reused.
		adLayout.setListener(new AmazonBannerListener(this, listener));
		
		final AdTargetingOptions options = new AdTargetingOptions();
		adLayout.loadAd(options);
	}

	@Override
	public void onDestroy() {
		new StringBuilder("onDestroy: adLayout ").append(adLayout);
		if (adLayout != null) {
			adLayout.destroy();
			adLayout = null;
		}
	}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void requestBannerAd(Context context,
			CustomEventBannerListener listener, String serverParameter,
			com.google.android.gms.ads.AdSize size, MediationAdRequest adRequest,
			Bundle customEventExtras) {
		
		// Entry point called by mediation; the Bundle extras are passed through as the Object
		// parameter.
		BannerAdHelper.trackEvent("Amazon-CE", "Banner", "Request");
		this.getBannerAd(listener, context, serverParameter, size, adRequest, customEventExtras);
	}

}
