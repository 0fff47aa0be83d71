// Stand-in for the Tapjoy SDK Tapjoy: never connected, tracks nothing.
package com.tapjoy;

import android.app.Activity;

public final class Tapjoy {
    private Tapjoy() {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
