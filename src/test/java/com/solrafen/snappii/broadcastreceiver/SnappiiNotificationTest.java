/*
 * Checks that two SnappiiNotification helpers can post notifications at the same time, read back
 * through Robolectric's shadow NotificationManager. The upload helper gets a content intent and a
 * progress state, and the player helper posts a plain notification. Cancelling the upload helper
 * must remove only its own entry and leave the player's notification in place.
 */
package com.solrafen.snappii.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.solrafen.snappii.R;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnappiiNotificationTest {

    /**
     * Scans every notification the shadow manager holds and returns the first one whose
     * EXTRA_TITLE equals the title, or null when none matches. The test finds notifications this
     * way so that it does not depend on the order the shadow lists them in.
     */
    private static Notification titled(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void twoHelpersShowTheirOwnNotificationsUpdateProgressAndCancel() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SnappiiNotification upload = new SnappiiNotification(app);
        upload.setIntentNotification(NotificationViewActivity.class);
        upload.showNotification("Uploading", "photo.jpg", R.drawable.app_logo, true);
        // Sets a maximum of 100 and a progress of 40, and the label becomes the notification text;
        // EXTRA_TEXT and EXTRA_PROGRESS are checked against these values below.
        upload.setPrgressNotification(100, 40, "photo.jpg 40%");
        SnappiiNotification player = new SnappiiNotification(app);
        player.showNotification("Playing", "help.mp3", R.drawable.app_logo);

        // A count of two shows that the second helper did not replace the first, so each instance
        // posts under its own notification id.
        assertEquals(2, shadowOf(manager).size());
        Notification progress = titled(manager, "Uploading");
        assertEquals("photo.jpg 40%", progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // getNotificationChannel returns null for a channel that was never created, so this proves
        // the helper registers its channel before it posts.
        assertNotNull("posted to an existing channel", manager.getNotificationChannel(progress.getChannelId()));
        assertNotNull(progress.getLargeIcon());
        // The shadow PendingIntent keeps the Intent it wraps, and that Intent's component must
        // name the activity passed to setIntentNotification.
        assertEquals(NotificationViewActivity.class.getName(),
                shadowOf(progress.contentIntent).getSavedIntents()[0].getComponent().getClassName());

        upload.cancelNotification();
        assertEquals(1, shadowOf(manager).size());
        assertNotNull(titled(manager, "Playing"));
    }
}
