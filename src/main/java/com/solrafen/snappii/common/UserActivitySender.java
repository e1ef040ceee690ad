/*
 * Builds one JSON report per call and hands it to the shared requestor synchronously, on the
 * caller's thread. The report is skipped when no app config is loaded.
 */
package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what the user does in an app to the backend's usage statistics (cmd postActions), one
 * action per call: {"actions":[{"action":"..","controlId":"..","date":"UTC ISO time"}]}. A report
 * that cannot be sent is only logged.
 */
public class UserActivitySender {
    private static final String TAG = UserActivitySender.class.getSimpleName();

    public static void sendActivity(String action, String controlId) {
        // Without a loaded config there is no app to report for, so the action is dropped after a
        // warning.
        if (SnappiiApplication.getConfig() == null) {
            Log.w(TAG, "No app loaded, activity not sent: " + action);
            return;
        }
        try {
            // The formatter is created per call and pinned to UTC, so the 'Z' suffix is accurate
            // whatever the device's time zone is.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject item = new JSONObject();
            item.put("action", action);
            // A null control id is sent as an empty string.
            item.put("controlId", controlId == null ? "" : controlId);
            item.put("date", dateFormat.format(new Date()));
            JSONObject actions = new JSONObject();
            actions.put("actions", new JSONArray().put(item));

            NewSnappiiRequestor.getSharedInstance().postActions(actions.toString());
        } catch (JSONException | IOException | RuntimeException e) {
            Log.e(TAG, "Cannot send activity " + action, e);
        }
    }
}
