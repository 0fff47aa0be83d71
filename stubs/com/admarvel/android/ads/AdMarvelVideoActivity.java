// Stand-in for the AdMarvel (Opera Mediaworks) SDK AdMarvelVideoActivity (the SDK's video ad screen).
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
