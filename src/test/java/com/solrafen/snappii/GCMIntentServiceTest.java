/*
 * Drives GCMIntentService through its real entry path under Robolectric. push broadcasts an
 * intent, lets the manifest receiver run on the main looper, then builds and starts the service
 * that the receiver asked for and waits until it stops itself. The tests check three things: a
 * registration token is kept in the "appconfig" preferences and a "null" token leaves it
 * unchanged; a message with an id becomes a notification that opens NotificationViewActivity; and
 * two messages keep their own texts.
 */
package com.solrafen.snappii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.PreferencesDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push: the push system's intents go through the manifest receiver to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// The service reports registrations to the backend, so the backend must be running before
		// any push.
		Waiting.startBackend();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers the intent as the push system does and waits until the service has handled it. */
	private void push(Intent intent) throws Exception {
		app.sendBroadcast(intent);
		// The receiver only runs when the main looper is idled, and it is what queues the service
		// start. Without this, getNextStartedService would find nothing.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		// The service finishes its work off the test thread, so assertions made before it stops
		// itself could see no preferences and no notifications yet.
		Waiting.until(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aRegistrationIsKeptAndReportedToTheBackend() throws Exception {
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
		assertEquals("token-1", PreferencesDelegate.getSharedPreferences("appconfig").getString("registration_id", null));
		// the report to the backend went out without a failure (its answer is not read)
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GCMIntentService.TAG)) {
			// Any log line under the service's tag that carries a throwable fails the test, with
			// the log message as the failure text.
			assertNull(item.msg, item.throwable);
		}

		// The literal string "null" as a token must not replace the stored token.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "null"));
		assertEquals("token-1", PreferencesDelegate.getSharedPreferences("appconfig").getString("registration_id", null));
	}

	@Test
	public void aMessageIsShownAsANotificationThatOpensItsText() throws Exception {
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "Sale today")
				.putExtra("id", "7").putExtra("url", "http://127.0.0.1:8642/files/app-icon.png"));
		assertEquals(1, shadowOf(notifications).size());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Notification from Snappii", shadowOf(shown).getContentTitle().toString());
		assertEquals("Sale today", shadowOf(shown).getContentText().toString());

		// getSavedIntent gives the intent wrapped in the notification's PendingIntent; launching
		// the activity with it is what a tap would do.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		Activity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
		assertEquals("Sale today", ((TextView) view.findViewById(R.id.txt_notification)).getText().toString());
		View link = view.findViewById(R.id.btn_notification_open);
		assertEquals(View.VISIBLE, link.getVisibility());
		// Clicking the open button must start an activity whose data is the message's url.
		link.performClick();
		assertEquals("http://127.0.0.1:8642/files/app-icon.png", shadowOf(view).getNextStartedActivity().getDataString());

		// a message without an id shows nothing
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "No id"));
		// The count stays at 1 because the message without an id added no notification.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void eachOfTwoNotificationsOpensItsOwnMessage() throws Exception {
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "First").putExtra("id", "1"));
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "Second").putExtra("id", "2"));
		assertEquals(2, shadowOf(notifications).size());
		for (Notification shown : shadowOf(notifications).getAllNotifications()) {
			// Each notification's text must match the "text" extra of its own content intent, so
			// the second message's PendingIntent did not overwrite the first one's extras.
			assertEquals(shadowOf(shown).getContentText().toString(), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("text"));
		}
	}
}
