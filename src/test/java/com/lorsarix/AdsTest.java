/*
 * Robolectric tests for BannerAdHelper: each builds a plain activity, optionally places an AdView
 * with the AdMob id as its content, sets the showAds preference and constructs the helper with
 * three view ids. Whether the AdView received an ad listener serves as the sign that a banner was
 * requested.
 */
package com.lorsarix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.lorsarix.utilities.ads.BannerAdHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    /**
     * generateViewId gives unique ids; only admobId is ever put in a layout, so views with the
     * other two are never found.
     */
    private final int amazonId = View.generateViewId();
    private final int admobId = View.generateViewId();
    private final int marvelId = View.generateViewId();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Play services present, so the helper takes the AdMob branch.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    private AdView bannerLayout(boolean withAdMobView) {
        FrameLayout root = new FrameLayout(activity);
        AdView adView = null;
        if (withAdMobView) {
            adView = new AdView(activity);
            adView.setId(admobId);
            root.addView(adView);
        }
        activity.setContentView(root);
        return adView;
    }

    private void setShowAds(boolean show) {
        // commit writes synchronously, so the helper constructed next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("showAds", show).commit();
    }

    @Test
    public void showAdsFlagFromLoginDecidesWhetherBannerIsRequested() {
        AdView adView = bannerLayout(true);
        setShowAds(false);
        new BannerAdHelper(activity, amazonId, admobId, marvelId);
        assertNull(adView.getAdListener());

        setShowAds(true);
        new BannerAdHelper(activity, amazonId, admobId, marvelId);
        assertNotNull(adView.getAdListener());
    }

    @Test
    public void layoutWithoutAdMobViewDoesNotCrashTheScreen() {
        // No assertions: the test passes if the constructor and the three lifecycle calls throw
        // nothing when the AdMob view is absent.
        bannerLayout(false);
        setShowAds(true);
        BannerAdHelper helper = new BannerAdHelper(activity, amazonId, admobId, marvelId);
        helper.onResume();
        helper.onPause();
        helper.onDestroy();
    }
}
