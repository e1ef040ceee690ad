/*
 * Runs the app for a look rather than a check. It starts the backend server on its default port
 * and points the local-search base URL property at it. It then launches the manifest's launcher
 * activity, prints the visible text views of the window and saves a PNG of the screen. print walks
 * the view tree depth first and skips hidden branches.
 */
package com.solrafen.snappii;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.stubs.backend.BackendServer;
import com.solrafen.snappii.utils.GoogleLocalSearch;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): starts the backend stand-in, launches the manifest's launcher activity with
 * SnappiiApplication under Robolectric, prints what the screen shows and saves target/screen.png.
 * Not a test of behaviour: surefire's default includes leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The returned port, not DEFAULT_PORT, is what the base URL uses.
		int port = BackendServer.start(BackendServer.DEFAULT_PORT);
		System.setProperty(GoogleLocalSearch.BASE_URL_PROPERTY, "http://127.0.0.1:" + port);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher is read from the launch intent, so the command follows whatever the
		// manifest declares; asSubclass throws ClassCastException if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// In paused looper mode, posted work such as layout and loading only runs when the looper
		// is idled, so the screen is read after this.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		print(root, "  ");
		// NATIVE graphics mode makes draw render real pixels, and the qualifiers fix the screen
		// size, which sets the decor view's measured width and height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist. try-with-resources
		// closes the file even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null && text.getText().length() == 0 ? " [" + text.getHint() + "]" : ""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children get the same indent as their parent, so the printout is a flat list in
				// tree order.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
