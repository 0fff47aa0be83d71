// Stand-in for Google Analytics (play-services-analytics) GoogleAnalytics: sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A set-up call the service makes once after getInstance; does nothing here. */
    public void g() {
    }

    /**
     * Ignores the tracking ID, which Google's newTracker binds to the tracker.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
