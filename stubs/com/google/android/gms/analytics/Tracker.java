// Stand-in for Google Analytics (play-services-analytics) Tracker: hits are dropped, nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /**
     * Ignored; Google's Tracker keeps it for later hits.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }

    /** Set-up calls the service makes once after newTracker; they do nothing here. */
    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
