/*
 * Turns a title, text, icon, optional sound and tap intent into a Notification, first making sure
 * the messages channel exists on Android 8 and later, where a notification must name a channel to
 * be shown.
 */
package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Builds the app's status-bar notifications. From Android 8 on they are posted to the app's
 * "Messages" channel, which is created on first use.
 */
public class NotificationBuilder {
    private static final String CHANNEL_ID = "snappii_messages";
    private static final String CHANNEL_NAME = "Messages";

    public static Notification build(Context context, int icon, String title, String ticker, String text, Uri sound, long when,
                                     PendingIntent contentIntent, boolean autoCancel) {
        // Runs on every build so the first notification already has its channel; after that it
        // only finds the existing channel.
        ensureChannel(context);
        // BigTextStyle shows the full text when the notification is expanded, not only the single
        // collapsed line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel);
        if (sound != null) {
            builder.setSound(sound);
        }
        return builder.build();
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from API 26 (O); on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checked first so that a channel which already exists is left as it is.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
