/*
 * Checks network state on every broadcast this receiver gets and, when online with the application
 * config loaded, starts OfflineSubmitService with the offline-submit action; offline or
 * config-less broadcasts only log.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.services.OfflineSubmitService;
import com.solrafen.snappii.utils.Utils;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = ConnectivityChangeReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean isConnected        = Utils.isConnected();
        String  submitServiceAction = OfflineSubmitService.getOfflineSubmitIntentAction(context);
        if (intent.getAction().equals(submitServiceAction))
        {
            Log.i(TAG, "Starting offline submit by intent " + intent.getAction());
        }
        if (isConnected)
        {
            Log.i(TAG, "Is online!");

            // Without a config the service is not started, and this method does not retry, so a
            // later broadcast has to trigger the submit again.
            if(SnappiiApplication.getConfig() == null) {
                Log.e(TAG, "Config is null. Can not start submit pending data");
            } else {
                Log.i(TAG, "Starting offline submit service");
                Intent onlineIntent = new Intent(context, OfflineSubmitService.class);
                // The started intent reuses the same action string the incoming intent was
                // compared against.
                onlineIntent.setAction(submitServiceAction);
                context.startService(onlineIntent);
            }
        }
        else
        {
            Log.i(TAG, "Is offline!");
        }
    }
}
