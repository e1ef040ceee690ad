// Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client library (gcm.jar, which no
// registry serves): the manifest receiver of the push intents (com.google.android.c2dm.intent.RECEIVE and
// REGISTRATION). It hands each one to the app's GCMBaseIntentService subclass, <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
        if (context.startService(serviceIntent) == null) {
            Log.e(TAG, "No service " + serviceIntent.getComponent() + " for " + intent.getAction());
        }
    }

    /**
     * The service class that handles the intents; the app's package name + ".GCMIntentService".
     */
    private String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
