/*
 * Drives PreviewActivity through Robolectric against the backend started before each test. The
 * login helper builds a fresh activity, checks that the login fragment is showing, fills in the
 * two fields and clicks the button. The tests then wait until the fragment in the content
 * container changes, or until a toast or the empty view appears, and check the tabs, paging,
 * stored user settings and the started activity. The last test checks AppListAdapter alone, with
 * no activity, by recording the change notifications it sends.
 */
package com.solrafen.snappii.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.PreferencesDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

	private PreviewActivity activity;

	@Before
	public void start() throws Exception {
		Waiting.startBackend();
	}

	/**
	 * Returns the fragment in android.R.id.content, the container the activity swaps between the
	 * login and lists screens.
	 */
	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private void login(String email, String password) {
		activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		// A fresh activity with no user stored must open on the login screen, or the fields below
		// would not exist.
		assertTrue(shown() instanceof PreviewAppLoginFragment);
		((EditText) activity.findViewById(R.id.txt_preview_login)).setText(email);
		((EditText) activity.findViewById(R.id.txt_preview_password)).setText(password);
		activity.findViewById(R.id.btn_preview_login).performClick();
	}

	private RecyclerView shownList() {
		// Returns the first RecyclerView under the view pager, which may be null until the lists
		// fragment has built it.
		return (RecyclerView) activity.findViewById(R.id.viewpager).findViewById(R.id.recyclerView);
	}

	@Test
	public void aUserLogsInSeesTheThreeTabsLoadsTheNextPageAndOpensAnApp() throws Exception {
		login("demo@example.com", "demo123");
		Waiting.until(() -> shown() instanceof PreviewAppListsFragment);
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals("My Apps", tabs.getTabAt(0).getText().toString());
		assertEquals("Demo Apps", tabs.getTabAt(1).getText().toString());
		assertEquals("Apps in Google Play", tabs.getTabAt(2).getText().toString());

		Waiting.until(() -> shownList() != null && shownList().getAdapter() != null
				&& shownList().getAdapter().getItemCount() == 20);
		final RecyclerView list = shownList();
		list.scrollToPosition(19);
		// Scrolling past the last item is what the test uses to make the list load its next page.
		list.scrollBy(0, 5000);
		// the demo user owns 24 apps: page 2 brings the last 4
		Waiting.until(() -> list.getAdapter().getItemCount() == 24);

		list.scrollToPosition(0);
		// Idling the main looper lays out the list after the scroll back, so the view holder for
		// position 0 exists before it is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabBottomAppActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getIntExtra("appid", 0) > 0);
		// The first tab lists the user's own apps, so the app is opened with isFinished "false".
		assertEquals("false", started.getStringExtra("isFinished"));
	}

	@Test
	public void aWrongPasswordKeepsTheLoginScreenAndSaysWhy() throws Exception {
		login("demo@example.com", "wrong");
		Waiting.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// A failed login shows a toast with this prefix and leaves the login fragment in place.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your login is unsuccessful. "));
		assertTrue(shown() instanceof PreviewAppLoginFragment);
	}

	@Test
	public void aUserWithoutAppsSeesTheEmptyMessage() throws Exception {
		// This user owns no apps, so the list stays empty and the empty view shows the preview
		// message.
		login("new@example.com", "new123");
		Waiting.until(() -> {
			TextView empty = (TextView) activity.findViewById(R.id.empty_view);
			return empty != null && empty.getVisibility() == View.VISIBLE;
		});
		assertEquals(activity.getString(R.string.preview_empty_message),
				((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
	}

	@Test
	public void theKnownUserStaysAcrossARestartUntilLogout() throws Exception {
		login("demo@example.com", "demo123");
		Waiting.until(() -> shown() instanceof PreviewAppListsFragment);
		// After login the password is not stored under "userpass".
		assertNull(PreferencesDelegate.getUserSettings().getString("userpass", null));
		// Clearing the user in memory leaves only the stored settings to bring the user back on
		// restart.
		SnappiiApplication.getInstance().setUserInfo(null);

		activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		// The new activity opens straight on the lists screen and restores "Demo User" from the
		// stored settings.
		assertTrue(shown() instanceof PreviewAppListsFragment);
		assertEquals("Demo User", SnappiiApplication.getInstance().getUserInfo().getName());

		shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		Waiting.until(() -> shown() instanceof PreviewAppLoginFragment);
		// Logout writes -1 for "userid", and the default 0 passed to getInt shows that a value was
		// really written.
		assertEquals(-1, PreferencesDelegate.getUserSettings().getInt("userid", 0));
	}

	@Test
	public void theListsLoadingRowIsAddedAndRemovedWhereItStands() {
		AppListAdapter adapter = new AppListAdapter();
		final List<String> changes = new ArrayList<>();
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) {
				changes.add("+" + start + "," + count);
			}

			@Override
			public void onItemRangeRemoved(int start, int count) {
				changes.add("-" + start + "," + count);
			}
		});
		adapter.addItems(Arrays.asList(new Application(), new Application()));
		adapter.showProgressView();
		adapter.addItems(Arrays.asList(new Application()));
		adapter.showProgressView();
		adapter.removeProgressView();
		// Two items are inserted at 0, and the loading row goes in at 2. Adding one item first
		// removes that row at 2, then inserts the item at 2. The second loading row goes in at 3
		// and is removed again at 3, which leaves 3 items.
		assertEquals(Arrays.asList("+0,2", "+2,1", "-2,1", "+2,1", "+3,1", "-3,1"), changes);
		assertEquals(3, adapter.getItemCount());
	}
}
