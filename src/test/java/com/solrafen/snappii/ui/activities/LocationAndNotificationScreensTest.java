/*
 * Opens LocationInputActivity with starting coordinates in its extras, drives its map and buttons,
 * and reads the result code and intent from the activity's shadow. The map fragment's view appears
 * some time after start, and Done only answers once it is there. The last test opens
 * NotificationViewActivity with text and image extras and waits for the image to load from the
 * backend.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.snappii.R;
import com.solrafen.snappii.Waiting;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map picker (LocationInputActivity) as SLocationInputView starts it, and the image of a push message's screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndNotificationScreensTest {

	/**
	 * Returns only once the map fragment's view exists, so Done and Cancel act on a ready map.
	 */
	private Activity openPicker() throws Exception {
		Intent intent = new Intent().putExtra("latitude", 40.7128).putExtra("longitude", -74.006);
		final Activity activity = Robolectric.buildActivity(LocationInputActivity.class, intent).setup().get();
		Waiting.until(() -> activity.findViewById(R.id.map_fragment) != null);
		return activity;
	}

	@Test
	public void aTapMovesThePointAndDoneAnswersItWithTheMapTypeAndASnapshot() throws Exception {
		final Activity activity = openPicker();
		View map = activity.findViewById(R.id.map_fragment);
		// a tap above the middle: north of the starting point, on its meridian
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at half the width and a quarter of the height taps above the centre.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 4f, 0));
		// This button switches the map type; the result expects satellite.
		activity.findViewById(R.id.btn_map_view).performClick();
		activity.findViewById(R.id.btn_done).performClick();
		Waiting.until(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// Starting at 40.7128, a tap above the middle gives a latitude above 40.72, while the
		// longitude stays -74.006 within 1e-6.
		assertTrue(result.getDoubleExtra("latitude", 0) > 40.72);
		assertEquals(-74.006, result.getDoubleExtra("longitude", 0), 1e-6);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, result.getIntExtra("mapType", 0));
		// The file extra is a URI whose path holds a non-empty snapshot.
		assertTrue(new File(Uri.parse(result.getStringExtra("file")).getPath()).length() > 0);
	}

	@Test
	public void doneBeforeTheMapIsThereAnswersNothingYet() throws Exception {
		Intent intent = new Intent().putExtra("latitude", 40.7128).putExtra("longitude", -74.006);
		// started, and the map not delivered yet
		Activity activity = Robolectric.buildActivity(LocationInputActivity.class, intent).create().start().resume().get();
		activity.findViewById(R.id.btn_done).performClick();
		// That first press is ignored: the activity stays open.
		assertFalse(activity.isFinishing());

		Waiting.until(() -> activity.findViewById(R.id.map_fragment) != null);
		// Once the map is there, the same button answers OK.
		activity.findViewById(R.id.btn_done).performClick();
		Waiting.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void cancelAnswersNothing() throws Exception {
		Activity activity = openPicker();
		activity.findViewById(R.id.btn_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// Cancel gives RESULT_CANCELED and sets no result intent.
		assertNull(shadowOf(activity).getResultIntent());
	}

	@Test
	public void aNotificationWithAnImageButNoLinkShowsTheImageFromTheBackend() throws Exception {
		// (its text and link, reached from the notification itself: GCMIntentServiceTest)
		Waiting.startBackend();
		// No link extra is given, so the open button is hidden.
		Intent opened = new Intent().putExtra("text", "New menu").putExtra("image", "http://127.0.0.1:8642/files/app-icon.png");
		Activity activity = Robolectric.buildActivity(NotificationViewActivity.class, opened).setup().get();
		final ImageView image = (ImageView) activity.findViewById(R.id.img_notification);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The image view is shown at once, but its drawable arrives only after the backend
		// answers.
		Waiting.until(() -> image.getDrawable() != null);
		assertEquals(View.GONE, activity.findViewById(R.id.btn_notification_open).getVisibility());
	}
}
