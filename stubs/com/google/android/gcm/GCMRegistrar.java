// Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library (gcm.jar, which no registry
// serves): registration with the push host. The host gives the device a new registration id and sends it
// back as the push system does, a REGISTRATION intent with registration_id to the app's GCMBroadcastReceiver,
// which hands it to GCMBaseIntentService.onRegistered.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        answer.addCategory(context.getPackageName());
        answer.setPackage(context.getPackageName());
        answer.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, senderIds[0] + ":" + UUID.randomUUID());
        context.sendBroadcast(answer);
    }
}
