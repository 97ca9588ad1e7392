/*
 * Stand-in for the Google Analytics tracker (play-services-analytics is not served here):
 * keeps its setting and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    private boolean mAutoActivityTracking;

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }
}
