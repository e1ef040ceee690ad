/*
 * Drives the preview activity through Robolectric after a real login against the backend that
 * Waiting.startBackend brings up, then checks what its extra tools do. Each test reads the
 * activity's shadow to see which intent was started and whether the preview finished itself. The
 * demo-app and open-by-id paths start TabBottomAppActivity and close the preview, while a finished
 * app only opens a store page and leaves it open. firstRow and list locate a tab page's
 * RecyclerView inside the ViewPager so a row can be clicked.
 */
package com.solrafen.snappii.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.PreferencesDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The preview's other tools: open an app by id, the build info, the Demo Apps and Apps in Google Play tabs. */
@RunWith(RobolectricTestRunner.class)
public class PreviewToolsTest {

	/**
	 * Built fresh before each test by logIn, so every test starts already logged in.
	 */
	private PreviewActivity activity;

	@Before
	public void logIn() throws Exception {
		// The backend must be up before the login click, since the credentials are sent to it.
		Waiting.startBackend();
		activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.txt_preview_login)).setText("demo@example.com");
		((EditText) activity.findViewById(R.id.txt_preview_password)).setText("demo123");
		activity.findViewById(R.id.btn_preview_login).performClick();
		// The toolbar only exists once login has succeeded and the lists screen replaced the login
		// views, so its presence marks the end of login.
		Waiting.until(() -> activity.findViewById(R.id.toolbar) != null);
	}

	/** The first row of a tab's list, once loaded. */
	private View firstRow(int tab, final Class<? extends Fragment> page) throws Exception {
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
		// Both checks are needed: the page fragment may not be created yet, so list returns null,
		// and the adapter may not have bound row 0 until its data arrives.
		Waiting.until(() -> list(page) != null && list(page).findViewHolderForAdapterPosition(0) != null);
		return list(page).findViewHolderForAdapterPosition(0).itemView;
	}

	/**
	 * Searches the child fragments of the fragment in android.R.id.content for the first instance
	 * of pageClass that has a view. It returns null when that page is not created or its view is
	 * gone, which firstRow treats as "not yet".
	 */
	private RecyclerView list(Class<? extends Fragment> pageClass) {
		Fragment lists = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		for (Fragment page : lists.getChildFragmentManager().getFragments()) {
			if (pageClass.isInstance(page) && page.getView() != null) {
				return (RecyclerView) page.getView().findViewById(R.id.recyclerView);
			}
		}
		return null;
	}

	@Test
	public void aSuperUserOpensAnAppByItsIdButNotWithoutOne() throws Exception {
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The superuser item is added to the menu after the activity is set up, so the test waits
		// for it before reading it.
		Waiting.until(() -> toolbar.getMenu().findItem(R.id.menu_superuser) != null);
		MenuItem item = toolbar.getMenu().findItem(R.id.menu_superuser);
		assertTrue(item.isVisible());
		item.expandActionView();
		View field = item.getActionView();
		View button = field.findViewById(R.id.showAppByIdButton);
		// With the id field still empty, the click starts nothing.
		button.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		((TextView) field.findViewById(R.id.applicationId)).setText("1002");
		button.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabBottomAppActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1002, started.getIntExtra("appid", 0));
		assertEquals(1002, PreferencesDelegate.getInstance().getLastOpenedAppId());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLongPressOnTheToolbarShowsTheBuildInfo() {
		activity.findViewById(R.id.toolbar).performLongClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The dialog shows the two build strings from resources unchanged.
		assertEquals(activity.getString(R.string.manifest_build_date), ((TextView) info.findViewById(R.id.build_date)).getText().toString());
		assertEquals(activity.getString(R.string.manifest_build_version), ((TextView) info.findViewById(R.id.build_number)).getText().toString());
	}

	@Test
	public void aDemoAppOpensInTheAppScreen() throws Exception {
		// Tab 1 holds the Demo Apps page; its first row is app 1001 at version 1.0.2 in the
		// backend's data.
		firstRow(1, DemoAppsFragment.class).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabBottomAppActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1001, started.getIntExtra("appid", 0));
		assertEquals("1.0.2", started.getStringExtra("appversion"));
		assertEquals(1001, SnappiiApplication.getInstance().getCurrentApp().getId());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFinishedAppOpensItsStorePage() throws Exception {
		// Tab 2 holds the finished apps; the first row links to app4001's store page, and the
		// preview stays open, unlike the demo path.
		firstRow(2, FinishedAppsFragment.class).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.app4001", started.getDataString());
		assertFalse(activity.isFinishing());
	}
}
