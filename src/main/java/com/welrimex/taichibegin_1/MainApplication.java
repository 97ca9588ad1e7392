/*
 * Sets up app-wide analytics when the process starts, then starts MessageReceivingService; a start
 * that throws IllegalStateException is logged instead of crashing the app.
 */
package com.welrimex.taichibegin_1;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tioatum.framework.MessageReceivingService;

public class MainApplication extends Application {

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before getDefaultTracker, which calls newTracker on this field.
        analytics = GoogleAnalytics.getInstance(this);
        getDefaultTracker().enableAutoActivityTracking(true);

        try {
            Intent msgReceiverService = new Intent(this, MessageReceivingService.class);
            startService(msgReceiverService);
        }
        catch (IllegalStateException ise) {
            Log.e("TaiChiBegin_1", "Start Message Receiving Service: ", ise);
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one shared static tracker, configured
     * from R.xml.global_tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
