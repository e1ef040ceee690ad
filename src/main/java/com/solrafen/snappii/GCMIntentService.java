/*
 * Handles push-service callbacks for the app. On registration the token is saved under
 * "registration_id" in the "appconfig" preferences and reported to the request-processor server
 * with an HTTP GET built from the package name, device id and token. Incoming RECEIVE messages
 * have their payload, id, url and image extras copied into a system notification that opens
 * NotificationViewActivity. Every failure path only logs, and nothing is rethrown to the caller.
 */
package com.solrafen.snappii;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMIntentService extends GCMBaseIntentService {

    public static final String TAG = "GCMIntentService";
    // The sender id the device registers with (TabBottomAppActivity) and that this service names.
    public static final String SENDER_ID = "GCMIntentService";

    /**
     * Hands SENDER_ID to the base service constructor as its sender id.
     */
    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, "onError: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Returning false tells the base service not to retry the failed operation.
        Log.d(TAG, "onRecoverableError: " + errorId);
        return false;
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d("C2DM", "Received registration ID");
        // A blank token or the literal text "null" is not stored, so an earlier saved token
        // survives; the server report below still runs in every case.
        if (regId != null && regId.length() > 0 && !regId.equals("null")) {
            SharedPreferences settings = PreferencesDelegate.getSharedPreferences("appconfig");

            SharedPreferences.Editor editor = settings.edit();

            editor.putString("registration_id", regId);
            // apply() writes asynchronously, so the report below does not wait for the disk write.
            editor.apply();
        }
        Log.i(TAG, "New API registrationId = " + regId);

        String _deviceId = Utils.getDeviceId();
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet();
            String appId = context.getPackageName();
            Log.i(TAG, "On register notification (new API): appId=" + appId + ", deviceId=" + _deviceId
                    + ", regId=" + regId);
            String processorUrl;
            // getProcessorUrl can throw IllegalStateException when a loaded config has an empty
            // URL; the catch below logs it and the report is skipped.
            processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
            // appGUID is added only once a config has been loaded, so a registration made before
            // that carries just appId, deviceId, deviceToken and platform.
            String uri = processorUrl + "/RequestProcessor.ashx?cmd=registerForNotification"
                    + "&appId=" + URLEncoder.encode(appId)
                    + "&deviceId=" + URLEncoder.encode(_deviceId)
                    + "&deviceToken=" + URLEncoder.encode(regId)
                    + "&platform=2"
                    + (SnappiiApplication.getConfig() == null ? "" : "&appGUID=" + SnappiiApplication.getConfig().getAppId());
            get.setURI(new URI(uri));
            // The response is ignored; only exceptions thrown while building or sending the
            // request reach the log below.
            client.execute(get);
        }
        catch (Exception exc){
            Log.e(TAG, "C2DM On registration received (new API)", exc);
        }
    };

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("onUnregistered", regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "C2DM Message Receiver called");

        // Intents with any other action fall through without a notification.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            Log.d(TAG, "C2DM Received message");
            final String payload = intent.getStringExtra("payload");
            final String nId = intent.getStringExtra("id");
            final String url = intent.getStringExtra("url");
            final String image = intent.getStringExtra("image");
            Log.i(TAG, "Notification received (new API): " + payload + ", id: " + nId + ", url: " + url + ", image: " + image);
            createNotification(context, payload, nId, url, image);
        }

    }

    public void createNotification(Context context, String msg, String id, String url, String image) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence tickerText = "Message Received";
            long when = System.currentTimeMillis();
            Context ctx = context.getApplicationContext();
            String appId = ctx.getPackageName();

            CharSequence contentTitle = "Notification from " + Utils.GetApplicationName(context, appId);

            // Messages without an id extra produce no notification at all.
            if (id != null) {
                Intent notificationIntent = new Intent(context, NotificationViewActivity.class);
                notificationIntent.putExtra("text", msg);
                notificationIntent.putExtra("id", id);
                notificationIntent.putExtra("url", url);
                notificationIntent.putExtra("image", image);
                // This id only ranges from 0 to 999. Two messages that land on the same
                // millisecond value share an id, so the later one replaces the earlier
                // notification. It is also the request code, so each notification keeps its own intent.
                int n_id = Calendar.getInstance().get(Calendar.MILLISECOND);
                // FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with the
                // same request code, so a repeat of the same millisecond value opens the newer
                // message.
                PendingIntent contentIntent = PendingIntent.getActivity(context, n_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification notification = NotificationBuilder.build(context, R.drawable.app_logo, contentTitle.toString(),
                        tickerText.toString(), msg, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), when, contentIntent, true);
                mNotificationManager.notify(n_id, notification);

            }
        } catch (Exception exc) {
            Log.e(TAG, "Create notification (new version): ", exc);
        }
    }


    /**
     * Reads the platform ANDROID_ID setting; returns "" if the lookup throws, otherwise whatever
     * the resolver yields, which can be null.
     */
    public String getDeviceId(Context context){
        String result = "";
        try {
            result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception exc) {
            Log.e(TAG, "Get device id error", exc);
        }
        return result;
    }



}
