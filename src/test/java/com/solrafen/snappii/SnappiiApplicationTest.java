/*
 * Checks global state held by SnappiiApplication. It covers request codes for activity-result
 * bundles and the clearing of finished ones, and location tracking through LocationManager, stored
 * in PreferencesDelegate and announced by local broadcast. It also covers the last address
 * persisting and reading as one line, and an ACRA report ending as an e-mail intent. fix builds
 * the Location values that the location test feeds in.
 */
package com.solrafen.snappii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The application's global state: activity-result bundles and the device location. */
@RunWith(RobolectricTestRunner.class)
public class SnappiiApplicationTest {
	private final SnappiiApplication app = (SnappiiApplication) RuntimeEnvironment.getApplication();

	/**
	 * accuracy is in metres and time in epoch milliseconds, which is how the application compares
	 * fixes.
	 */
	private static Location fix(String provider, double latitude, double longitude, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	@Test
	public void activityResultsAreKeptUnderFreshCodesUntilTheReadyOnesAreCleared() {
		SBundle photo = new SBundle();
		SBundle scan = new SBundle();
		// The first code is ACTIVITY_FOR_RESULT_MIN_ID and later ones grow, and each code maps
		// back to the very bundle it was issued for.
		int photoCode = app.generateActivityRequestCode(photo);
		int scanCode = app.generateActivityRequestCode(scan);
		assertEquals(SnappiiApplication.ACTIVITY_FOR_RESULT_MIN_ID, photoCode);
		assertTrue(scanCode > photoCode);
		assertSame(scan, app.getDataByActivityRequestCode(scanCode));

		// Giving a bundle a result makes it ready, so only the photo's code is in the ready map
		// while the scan is still pending.
		photo.setResult(Activity.RESULT_OK, new Intent());
		assertEquals(Collections.singleton(photoCode), app.getReadyActivityResultDataMapCopy().keySet());
		// Clearing drops only ready bundles. Codes are not reused afterwards: the next one is
		// still above the scan's.
		app.clearReadyActivityResults();
		assertNull(app.getDataByActivityRequestCode(photoCode));
		assertSame(scan, app.getDataByActivityRequestCode(scanCode));
		assertTrue(app.generateActivityRequestCode(new SBundle()) > scanCode);
	}

	@Test
	public void aBetterFixIsKeptGeocodedAndAnnouncedAndUpdatesStopWhenDisabled() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager locations = shadowOf(manager);
		// GPS is enabled and has a last known fix, so enabling updates can store a position at
		// once.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		long now = System.currentTimeMillis();
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 51.5074, -0.1278, 20, now));
		final List<Intent> announced = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(LocationUtils.LOCATION_CHANGED_ACTION));

		// Without ACCESS_FINE_LOCATION granted, enabling updates stores no location.
		app.setLocationUpdateEnabled(true);
		assertNull("no permission, no location", PreferencesDelegate.getInstance().getCurrentLocation());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.setLocationUpdateEnabled(true);
		// Storing and broadcasting are posted to the main looper, so they are only visible after
		// idling. The geocoder finds no address, hence the null extra.
		shadowOf(Looper.getMainLooper()).idle();
		Location kept = PreferencesDelegate.getInstance().getCurrentLocation();
		assertEquals(51.5074, kept.getLatitude(), 1e-9);
		assertEquals(1, announced.size());
		assertNull("the geocoder knows no address here", announced.get(0).getParcelableExtra(LocationUtils.EXTRA_ADDRESS));

		// the platform hands later fixes to the registered listener, the application
		assertTrue(locations.getLocationUpdateListeners().contains(app));
		// This fix is ten minutes older and 500 m vague against the kept 20 m one, so it is
		// rejected. The next is 10 m and one second newer, so it replaces the kept fix. Only the
		// accepted fix adds a broadcast, giving 2 in all.
		app.onLocationChanged(fix("gps", 48.8566, 2.3522, 500, now - 10 * 60 * 1000)); // older and vaguer
		app.onLocationChanged(fix("gps", 51.5200, -0.1000, 10, now + 1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51.52, app.getLocation().getLatitude(), 1e-9);
		assertEquals(51.52, PreferencesDelegate.getInstance().getCurrentLocation().getLatitude(), 1e-9);
		assertEquals(2, announced.size());

		// Disabling must unregister the application from LocationManager. The receiver is removed
		// too, so later tests get no stray broadcasts.
		app.setLocationUpdateEnabled(false);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void theLastAddressSurvivesARestartAndReadsAsOneLine() {
		Address street = new Address(Locale.UK);
		street.setThoroughfare("Downing Street");
		street.setLocality("London");
		street.setPostalCode("SW1A 2AA");
		PreferencesDelegate.getInstance().setCurrentAddress(street);
		// A fresh PreferencesDelegate reads from stored preferences rather than the shared
		// instance, which is what a restart would do. addressToString joins street, locality and
		// postal code with ", ".
		assertEquals("Downing Street, London, SW1A 2AA", LocationUtils.addressToString(new PreferencesDelegate().getCurrentAddress()));
		// Setting null must clear the stored address, not leave the previous one.
		PreferencesDelegate.getInstance().setCurrentAddress(null);
		assertNull(new PreferencesDelegate().getCurrentAddress());
	}

	@Test
	public void aCrashReportBecomesAnEmailToTheDevelopers() throws Exception {
		// handleSilentException reports without crashing the app, and the e-mail intent appears
		// later, so the test polls for it.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom"));
		Waiting.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent email = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"crash-reports@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The body holds the exception's class and message, taken from the report's stack trace
		// field.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
	}
}
