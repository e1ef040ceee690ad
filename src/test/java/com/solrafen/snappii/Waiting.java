package com.solrafen.snappii;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrafen.snappii.stubs.backend.BackendServer;
import com.solrafen.snappii.utils.GoogleLocalSearch;

import java.util.concurrent.Callable;

/** Test support: the backend stand-in, and waiting for the app's asynchronous requests. */
public final class Waiting {

	private Waiting() {
	}

	public static void startBackend() throws Exception {
		int port = BackendServer.start(BackendServer.DEFAULT_PORT);
		System.setProperty(GoogleLocalSearch.BASE_URL_PROPERTY, "http://127.0.0.1:" + port);
	}

	/** Runs the main looper until the condition holds (requests run on background threads), for 10 s at most. */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		assertTrue("condition not reached in time", condition.call());
	}
}
