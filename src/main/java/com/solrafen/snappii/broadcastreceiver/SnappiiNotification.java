/*
 * Wraps one status-bar notification. Each instance takes a fresh id from a static counter and
 * keeps a single builder. Its show, progress and cancel calls all use that id, so they update one
 * entry instead of stacking new ones. Sound and content-intent setters only change the builder and
 * take effect on the next show or progress call. The large icon is loaded through the shared
 * ImageLoader, which must already be initialized.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.solrafen.snappii.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class SnappiiNotification
{

    private static final String TAG = SnappiiNotification.class.getName();
    private int numMessages = 0;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context context;
    private int notificationID;

    /**
     * Read once at class initialization and shared by all instances.
     */
    private static final String snappiiTickerText = Utils.getLocalString("notificTickerText", "New Message!");
    /**
     * Incremented before use, so the first id handed out is 1; being atomic, instances built on
     * different threads never get the same id.
     */
    private static final AtomicInteger mNotificationId = new AtomicInteger(0);
    private static final String CHANNEL_ID = "snappii_status";

    public SnappiiNotification(Context context)
    {
        buildNotification(context);
    }

    /**
     * Calling this again gives the instance a new id and an empty builder, dropping earlier sound,
     * intent and progress settings, while the old notification stays under the old id.
     */
    public void buildNotification(Context context)
    {
        this.context = context;
        notificationID = mNotificationId.incrementAndGet();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on a notification without an existing channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_DEFAULT));
        }
        mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    public void showNotification(String title, String text, @DrawableRes int notificIcon)
    {
        showNotification(title,text,notificIcon,false);
    }

    public void showNotification(String title, String text, @DrawableRes int notificIcon, boolean isOngoing)
    {
        Log.d(TAG, "Start notification");
        int largeIconSize = Utils.getPixelsFromDp(context,24);
        // loadImageSync blocks the calling thread until the icon resource is decoded at the
        // requested size.
        Bitmap bm = ImageLoader.getInstance().loadImageSync(Utils.resIdToUri(context, notificIcon).toString(), new ImageSize(largeIconSize, largeIconSize) );


        // Auto-cancel removes the entry when tapped; an ongoing one cannot be swiped away.
        mBuilder.setContentTitle(title).setContentText(text).setTicker(snappiiTickerText).setLargeIcon(bm).setSmallIcon(notificIcon)
        .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(isOngoing);
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    public void setSoundNotification(Uri notification)
    {
        mBuilder.setSound(notification);
    }

    public void setIntentNotification(PendingIntent intent)
    {
        mBuilder.setContentIntent(intent);
    }

    public void setIntentNotification(Class<?> clazz)
    {
        Log.d(TAG, "Set Intent notification");
        Intent resultIntent = new Intent(context, clazz);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(clazz);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes calls for the same target class reuse one
        // pending intent; FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
    }

    public void setPrgressNotification(int total, int progress)
    {
        setPrgressNotification(total, progress, "");
    }

    public void setPrgressNotification(int total, int progress, String trackName)
    {
        setPrgressNotification(total, progress, false, trackName);
    }


    public void setPrgressNotification(int total, int progress, boolean indeterminate, String trackName)
    {
        Log.d(TAG, "Progress notification");
        // An empty or null track name leaves the previous content text in place.
        if (StringUtils.isNotEmpty(trackName))
        {
            mBuilder.setContentText(trackName);
        }

        // With indeterminate false the bar shows progress out of total, e.g. 30 of 120 as a
        // quarter-full bar; 0 for both hides it.
        mBuilder.setProgress(total, progress, indeterminate);
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    public void cancelNotification()
    {
        Log.d(TAG, "Cancel notification");
        mNotificationManager.cancel(notificationID);
    }
}
