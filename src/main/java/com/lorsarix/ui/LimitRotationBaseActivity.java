/*
 * Base activity that locks phones to portrait, makes the window draw its own status bar background
 * on Lollipop and later, and registers itself with ActivityTracker between onCreate and onDestroy
 * so the tracker can finish it.
 */
package com.lorsarix.ui;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.lorsarix.utilities.ActivityTracker;

public class LimitRotationBaseActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // smallest width in dp, as the sw600dp layouts use: below it, a phone
        int orientation = getResources().getConfiguration().smallestScreenWidthDp;

        // Example: a smallestScreenWidthDp of 360 locks portrait; 600 or more leaves the
        // orientation as it was.
        if (orientation < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ActivityTracker.getInstance().trackActivity(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.getInstance().untrackActivity(this);

    }
}
