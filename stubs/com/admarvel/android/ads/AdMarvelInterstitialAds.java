// Stand-in for the AdMarvel (Opera Mediaworks) SDK AdMarvelInterstitialAds: never loads, never shows.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AdMarvelInterstitialAds {
    public interface AdMarvelInterstitialAdListener {
        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

        void onAdmarvelActivityLaunched(AdMarvelActivity activity);

        void onClickInterstitialAd(String url);

        void onCloseInterstitialAd();

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId,
                int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onInterstitialDisplayed();

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd ad);

        void onRequestInterstitialAd();
    }

    private static AdMarvelInterstitialAdListener listener;

    public AdMarvelInterstitialAds(Context context, int a, int b, int c, int d) {
    }

    public static void setListener(AdMarvelInterstitialAdListener l) {
        listener = l;
    }

    public static void setEnableClickRedirect(boolean enable) {
    }

    /** Requests are accepted and never filled; the listener is not called. */
    public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, String partnerId, String siteId) {
    }

    public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, String publisherId, AdMarvelAd ad) {
        return false;
    }
}
