// Stand-in for the AdMarvel (Opera Mediaworks) SDK AdMarvelActivity (the SDK's interstitial screen).
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
