/*
 * Stand-in for com.tioatum.framework.MessageReceivingService, the push message service of
 * the app's framework (not served by any package registry): a Service that does nothing.
 */
package com.tioatum.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageReceivingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
