/*
 * Drives the running demo app under Robolectric. Each test builds a TabBottomAppActivity for app
 * 1001 against the started backend and waits for its first tab content. It then opens dialogs,
 * tabs and menus by the same clicks and menu calls the app uses, and polls with Waiting.until for
 * toasts, list rows or fragment changes. The helpers all read the activity field, which recreate
 * replaces. They find dialogs by the "dialog" tag, which show and the app's own menu handling both
 * use. Login state lives in SnappiiApplication, so tests set or clear the user before acting, and
 * the After step destroys the activity unless a test already has.
 */
package com.solrafen.snappii.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.DemoForms;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QuestionsResult;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FormView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens over a running app (TabBottomAppActivity on the demo app 1001, backend stand-in): the login,
 * sign-up, profile, question, response and review dialogs, the custom sign-up form and the "powered by" tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	private ActivityController<TabBottomAppActivity> controller;
	private TabBottomAppActivity activity;
	private NewSnappiiRequestor requestor;
	/**
	 * Counts the success callbacks of dialogs built directly by a test; tests of a refusal check
	 * it stays at 0.
	 */
	private final AtomicInteger callbacks = new AtomicInteger();
	private final Runnable callback = callbacks::incrementAndGet;

	@Before
	public void openDemoApp() throws Exception {
		// Started before the activity is built, because setup and the wait below depend on the app
		// loading from it.
		Waiting.startBackend();
		// Extras that pick app 1001 and describe it; isFinished is passed as a string, not a
		// boolean.
		Intent intent = new Intent().putExtra("appid", 1001).putExtra("appname", "Demo App")
				.putExtra("appversion", "1.0.2").putExtra("isFinished", "false").putExtra("itunesversion", "1.0.0");
		// setup() takes the activity through create, start, resume and visible, so its fragments
		// and views exist before the wait.
		controller = Robolectric.buildActivity(TabBottomAppActivity.class, intent).setup();
		activity = controller.get();
		// The tab content is added after setup returns, so the test only begins once the first
		// tab's fragment is in place.
		Waiting.until(() -> activity.getFragmentManager().findFragmentById(android.R.id.tabcontent) != null);
		// Tied to the first activity instance; logIn and the directly built dialogs send their
		// requests through it.
		requestor = new NewSnappiiRequestor(activity);
	}

	/** Its navigation receiver stays with the process-wide LocalBroadcastManager until it is destroyed. */
	@After
	public void destroy() {
		// answersThatComeAfterTheScreenIsGoneChangeNothingThere destroys it itself, so the second
		// destroy is skipped.
		if (!activity.isDestroyed()) {
			controller.destroy();
		}
	}

	/** Recreates the activity as a configuration change does, and waits until it shows its app again. */
	private void recreate() throws Exception {
		// The controller keeps its identity but hands back a new activity instance, so the field
		// is replaced and every helper follows the new one.
		activity = controller.recreate().get();
		// The new instance rebuilds its tab bar only after loading the app again, so an empty bar
		// means it is not ready yet.
		Waiting.until(() -> ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildCount() > 0);
	}

	/** Logs in the way the app's login screens do. */
	private void logIn(final String email, String password) throws Exception {
		// Clearing the user first keeps the wait below from passing at once when the same email
		// was already logged in.
		SnappiiApplication.getInstance().setUserInfo(null);
		// The app id comes from the current config; the handler of LoginResponseHandler is what
		// stores the logged-in user.
		requestor.getUserLogin(email, password, SnappiiApplication.getConfig().getAppId(),
				new LoginResponseHandler(activity, email, password, null).getAsyncHandler());
		Waiting.until(() -> email.equals(SnappiiApplication.getInstance().getUserInfo().getEmail()));
	}

	/** Shows a dialog the way the app does (LoginClickListener). */
	private View show(DialogFragment dialog) throws Exception {
		// The "dialog" tag is what shownDialog looks up; the transaction is not run at once, hence
		// the wait in dialogView.
		dialog.show(activity.getFragmentManager().beginTransaction(), "dialog");
		return dialogView(dialog.getClass());
	}

	/**
	 * Returns whichever fragment holds the tag, or null when none does.
	 */
	private DialogFragment shownDialog() {
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
	}

	private View dialogView(final Class<?> type) throws Exception {
		// Waits for both the type and the view: after show or recreate the fragment can exist
		// before its view does, or another dialog can still hold the tag.
		Waiting.until(() -> type.isInstance(shownDialog()) && shownDialog().getView() != null);
		return shownDialog().getView();
	}

	/**
	 * Returns the root so that a further findViewById and performClick can be chained onto the
	 * typing.
	 */
	private static View type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
		return root;
	}

	private static void waitForToast(final String text) throws Exception {
		Waiting.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A fresh menu: onCreateOptionsMenu fills it and onPreparePanel with panel 0, the options
	 * panel, applies the item visibility for the current login state.
	 */
	private Menu preparedMenu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPreparePanel(0, null, menu);
		return menu;
	}

	/** The profile dialog, opened by the menu item a logged-in user has. */
	private View profileFromMenu() throws Exception {
		// Checked first because calling onOptionsItemSelected directly would open the dialog even
		// for a hidden item.
		assertTrue(preparedMenu().findItem(R.id.menu_profile).isVisible());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile));
		return dialogView(UpdateUserFragment.class);
	}

	/** The form that the tab content shows, once it is the one of this control. */
	private View shownForm(final String controlId) throws Exception {
		// Switching tabs briefly leaves the previous form shown, so the control id must match too.
		Waiting.until(() -> tabContent() instanceof FormView && controlId.equals(((FormView) tabContent()).getControlId()));
		return tabContent();
	}

	private View tabContent() {
		Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.tabcontent);
		// Null while there is no fragment or it has no view yet, so waits can poll it.
		return shown == null ? null : shown.getView();
	}

	private View openTab(int index, String formId) throws Exception {
		((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
		return shownForm(formId);
	}

	private View questionsScreen() {
		// The questions screen sits over the tabs in android.R.id.content, not in the tab content.
		Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
		return shown instanceof QuestionsFragment ? shown.getView() : null;
	}

	/** A row of the questions screen's list, or null. */
	private String row(int index) {
		ListView list = questionsScreen() == null ? null : (ListView) questionsScreen().findViewById(android.R.id.list);
		// A row is its item's toString text; null when the screen, the list or that row is
		// missing, so waits can poll before the list loads.
		return list == null || list.getCount() <= index ? null : String.valueOf(list.getItemAtPosition(index));
	}

	@Test
	public void theLoginMenuDialogSaysWhyALoginFailedThenWelcomesTheUser() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		View view = type(dialogView(LoginFragment.class), R.id.txt_login_email, "demo@example.com");
		type(view, R.id.txt_login_password, "wrong");
		View button = view.findViewById(R.id.btn_login);
		button.performClick();
		// The button is disabled while the request is under way, and re-enabled once the error
		// comes back.
		assertFalse(button.isEnabled());
		waitForToast("Login error: Email address and password do not match");
		assertTrue(button.isEnabled());

		type(view, R.id.txt_login_password, "demo123");
		button.performClick();
		// the demo app's own text for it, from the backend's localizable strings
		waitForToast("Welcome back to the Demo App.");
		// A successful login dismisses the dialog.
		assertNull(shownDialog());
		// With a user logged in the prepared menu shows the logout item.
		assertTrue(preparedMenu().findItem(R.id.menu_logout).isVisible());
	}

	@Test
	public void anAppWhoseOwnerAssignsTheMembersLogsInWithTheMemberId() throws Exception {
		// Read relative to the working directory; every "everyone" value in it becomes
		// "ownerAssigned", and the parsed result becomes the current config before the dialog
		// opens.
		String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
		SnappiiApplication.setConfig(Config.parse(activity, text.replace("\"everyone\"", "\"ownerAssigned\""), 0));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		View view = type(dialogView(LoginFragment.class), R.id.txt_login_email, "demo@example.com");
		type(view, R.id.txt_login_password, "demo123");
		// Under the changed config the login dialog shows the member ID field.
		assertEquals(View.VISIBLE, view.findViewById(R.id.txt_member_id).getVisibility());
		// A member ID that does not belong to this email is refused first.
		type(view, R.id.txt_member_id, "M-2").findViewById(R.id.btn_login).performClick();
		waitForToast("Login error: Email address and member ID do not match");

		type(view, R.id.txt_member_id, "M-1").findViewById(R.id.btn_login).performClick();
		waitForToast("Welcome back to the Demo App.");
	}

	@Test
	public void signUpChecksTheFieldsRefusesATakenEmailAndRegistersANewUser() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_login));
		// Sign-up is reached through the login dialog's own sign-up button.
		dialogView(LoginFragment.class).findViewById(R.id.btn_signup).performClick();
		View view = dialogView(SignupFragment.class);
		View button = view.findViewById(R.id.btn_signup);
		// The empty form is refused with the name message, so the name is the first field checked.
		button.performClick();
		waitForToast("Please enter your name.");

		type(view, R.id.txt_signup_username, "Sam Signup");
		type(view, R.id.txt_signup_email, "demo@example.com");
		type(view, R.id.txt_signup_password, "secret123");
		button.performClick();
		waitForToast("Login error: A user with this email address already exists");
		assertTrue(button.isEnabled());

		// nanoTime makes the email new on every run, so the backend accepts it even after earlier
		// runs registered theirs.
		String email = "sam" + System.nanoTime() + "@example.com";
		type(view, R.id.txt_signup_email, email).findViewById(R.id.btn_signup).performClick();
		// the user leaves the app before the answer comes
		controller.pause().stop().saveInstanceState(new Bundle());
		waitForToast("You have successfully registered");
		assertNull(shownDialog());
		// Registering also logs the new user in.
		assertEquals(email, SnappiiApplication.getInstance().getUserInfo().getEmail());
		// A fresh login reads the name back from the server, proving it was stored there.
		logIn(email, "secret123");
		assertEquals("Sam Signup", SnappiiApplication.getInstance().getUserInfo().getName());
	}

	@Test
	public void theProfileDialogShowsTheUserChecksThePasswordsAndSavesTheChanges() throws Exception {
		// a user of its own: the seeded ones stay as they are
		final String email = "pat" + System.nanoTime() + "@example.com";
		// The optional sign-up fields go as null; on success the handler logs this user in.
		requestor.signupUser(email, "Pat", "first123", null, null, null, null, null, null, null,
				new LoginResponseHandler(activity, email, "first123", null).getAsyncHandler());
		Waiting.until(() -> email.equals(SnappiiApplication.getInstance().getUserInfo().getEmail()));

		View view = profileFromMenu();
		assertEquals("Pat", ((TextView) view.findViewById(R.id.txt_signup_username)).getText().toString());
		assertEquals(email, ((TextView) view.findViewById(R.id.txt_signup_email)).getText().toString());
		type(view, R.id.txt_signup_username, "Pat Smith");
		type(view, R.id.txt_signup_password, "second123");
		// The verification lacks the last character, and this mismatch is reported before any
		// current-password check.
		type(view, R.id.txt_signup_verify_password, "second12").findViewById(R.id.btn_save).performClick();
		waitForToast("Your new password is not equal verification password.");

		type(view, R.id.txt_signup_verify_password, "second123");
		// With matching new passwords, a wrong current password is refused next.
		type(view, R.id.txt_current_password, "wrong").findViewById(R.id.btn_save).performClick();
		waitForToast("The current password is wrong");

		type(view, R.id.txt_current_password, "first123").findViewById(R.id.btn_save).performClick();
		waitForToast("Your profile was updated successfully.");
		assertNull(shownDialog());
		// Reopening the dialog shows the saved name.
		view = profileFromMenu();
		assertEquals("Pat Smith", ((TextView) view.findViewById(R.id.txt_signup_username)).getText().toString());
		// The new password now works for a login.
		logIn(email, "second123");
		assertEquals("Pat Smith", SnappiiApplication.getInstance().getUserInfo().getName());
	}

	@Test
	public void aQuestionAskedOnTheQuestionsScreenShowsAndSoDoesItsAnswerThoughNotEmptyText() throws Exception {
		logIn("demo@example.com", "demo123");
		// The questionsButton on the more form opens the questions screen.
		DemoForms.find(openTab(3, "moreForm"), "questionsButton").performClick();
		// A first row means the question list has loaded.
		Waiting.until(() -> row(0) != null);
		questionsScreen().findViewById(R.id.qa_add).performClick();
		dialogView(AddQuestionFragment.class);
		// recreated with the dialog open (the app is loaded again): it comes back, sends, and the
		// questions under it are read again
		recreate();
		// A question of only spaces is refused at once: the toast is checked right after the click
		// without waiting.
		View view = type(dialogView(AddQuestionFragment.class), R.id.question, "  ");
		view.findViewById(R.id.btnYes).performClick();
		assertEquals("The question could not be added", ShadowToast.getTextOfLatestToast());
		// nanoTime keeps the text distinct from questions of earlier runs, so finding it in row 0
		// shows the newest comes first.
		String text = "Do you deliver on Sundays? " + System.nanoTime();
		type(view, R.id.question, text).findViewById(R.id.btnYes).performClick();
		// A question row is its text, a newline, the author's name, then " · answers: " and the
		// count.
		Waiting.until(() -> (text + "\nDemo User · answers: 0").equals(row(0)));

		((ListView) questionsScreen().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		Waiting.until(() -> text.equals(((TextView) questionsScreen().findViewById(R.id.qa_title)).getText().toString()));
		questionsScreen().findViewById(R.id.qa_add).performClick();
		dialogView(AddResponseFragment.class);
		recreate();
		// After recreating, the screen must come back on the same question before the reopened
		// dialog is used.
		Waiting.until(() -> questionsScreen() != null && text.equals(((TextView) questionsScreen().findViewById(R.id.qa_title)).getText().toString()));
		type(dialogView(AddResponseFragment.class), R.id.question, "Yes, until noon.").findViewById(R.id.btnYes).performClick();
		// An answer row has the text and author, without a count.
		Waiting.until(() -> "Yes, until noon.\nDemo User".equals(row(0)));
		// Back returns to the question list, where the count has become 1.
		activity.onBackPressed();
		Waiting.until(() -> (text + "\nDemo User · answers: 1").equals(row(0)));
	}

	@Test
	public void aResponseTheServerRefusesKeepsTheDialogOpen() throws Exception {
		// nobody is logged in: the backend asks for a login
		View view = show(new AddResponseFragment(requestor, 1, callback));
		type(view, R.id.question, "Me too").findViewById(R.id.btnYes).performClick();
		waitForToast("Error add response");
		// The refusal neither calls the callback nor closes the dialog.
		assertEquals(0, callbacks.get());
		assertNotNull(shownDialog());
	}

	@Test
	public void answersThatComeAfterTheScreenIsGoneChangeNothingThere() throws Exception {
		logIn("demo@example.com", "demo123");
		// Each show adds another fragment under the same tag; the returned views are kept so all
		// three can be used while stacked.
		View added = show(new AddQuestionFragment(requestor, callback));
		View refused = show(new AddQuestionFragment(requestor, callback));
		View answered = show(new AddResponseFragment(requestor, 1, callback));
		// Sent while logged in, with a new text, so the backend accepts it.
		type(added, R.id.question, "Open on holidays? " + System.nanoTime()).findViewById(R.id.btnYes).performClick();
		// the next two go as nobody's: the backend asks for a login
		SnappiiApplication.getInstance().setUserInfo(null);
		type(refused, R.id.question, "Parking?").findViewById(R.id.btnYes).performClick();
		type(answered, R.id.question, "Me too").findViewById(R.id.btnYes).performClick();
		// The activity is destroyed before any of the three answers arrives.
		controller.pause().stop().destroy();

		// requests go one after another: once this one is answered, so are the three
		AtomicInteger after = new AtomicInteger();
		requestor.getQuestions(0, new BaseAsyncHandler<QuestionsResult>() {
			@Override
			public void onSuccess(QuestionsResult result) {
				after.incrementAndGet();
			}
		});
		// Waits for the queued requests to drain, using a handler that has no screen behind it.
		Waiting.until(() -> after.get() == 1);
		// Exactly one callback: the accepted question; the two refused requests did not call it.
		assertEquals(1, callbacks.get());
	}

	@Test
	public void aFoundBusinessShowsItsReviewsAndWithOneAddedTheNewAverage() throws Exception {
		logIn("demo@example.com", "demo123");
		Location here = new Location("test");
		here.setLatitude(40.7);
		here.setLongitude(-74.0);
		// A fixed location gives the place search a centre.
		SnappiiApplication.getInstance().setLocation(here);
		View search = DemoForms.find(openTab(2, "searchForm"), "placeSearch");
		type(search, R.id.txt_search, "pizza").findViewById(R.id.btn_search).performClick();
		ListView results = (ListView) search.findViewById(android.R.id.list);
		Waiting.until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
		// Opens the first result; the search form then shows the business in its nearby-item
		// control.
		results.performItemClick(null, 0, 0);
		ViewGroup business = (ViewGroup) DemoForms.find(shownForm("placeSearch"), "nearby-item");
		// Child 1 of the business view holds the review text; child 2 is the add-review button.
		TextView reviews = (TextView) business.getChildAt(1);
		// The text gives the count and the average to one decimal, then each review as stars, a
		// star sign and its text; the single review of 3 gives 3.0.
		Waiting.until(() -> reviews.getText().toString().startsWith("Reviews: 1, average rating 3.0\n3\u2605 Good crust"));

		business.getChildAt(2).performClick();
		View view = dialogView(AddReviewFragment.class);
		((RatingBar) view.findViewById(R.id.review_rating)).setRating(5);
		type(view, R.id.review_text, "Hot and fresh").findViewById(R.id.review_add_button).performClick();
		// the tap does not wait for the server: the dialog stays until its answer comes
		assertTrue(shownDialog().getDialog().isShowing());
		// Adding a 5 to the earlier 3 gives (3 + 5) / 2 = 4.0 with a count of 2, and the new
		// review, with its author, is listed first.
		Waiting.until(() -> reviews.getText().toString().startsWith("Reviews: 2, average rating 4.0\n5\u2605 Hot and fresh (Demo User)"));
		assertNull(shownDialog());

		// recreated with the dialog open: it comes back and saves the review
		business.getChildAt(2).performClick();
		dialogView(AddReviewFragment.class);
		recreate();
		type(dialogView(AddReviewFragment.class), R.id.review_text, "Still hot").findViewById(R.id.review_add_button).performClick();
		// The dialog reopened after recreating still saves, and closes once the answer comes.
		Waiting.until(() -> shownDialog() == null);
	}

	@Test
	public void aCustomSignUpFormCoversTheAppWithoutTheLoginItemUntilTheUserLogsIn() throws Exception {
		// the way LoginFragment shows the app's default sign-up form
		final CustomLoginSignupFormFragment form = CustomLoginSignupFormFragment.create("itemForm");
		// Put over the whole app in android.R.id.content and pushed on the back stack, so logging
		// in can pop it.
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, form).addToBackStack(null).commit();
		Waiting.until(() -> form.getView() instanceof FormView);
		assertEquals("itemForm", ((FormView) form.getView()).getControlId());
		// A white background makes the form cover the app below it.
		assertEquals(Color.WHITE, ((ColorDrawable) form.getView().getBackground()).getColor());
		// While the form covers the app, the menu hides the login item.
		assertFalse(preparedMenu().findItem(R.id.menu_login).isVisible());

		logIn("demo@example.com", "demo123");
		// Logging in removes the form and leaves an empty back stack.
		Waiting.until(() -> activity.getFragmentManager().findFragmentById(android.R.id.content) == null);
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
	}

	private Intent startedBy(int buttonId) {
		activity.findViewById(buttonId).performClick();
		// Returns the next intent the activity started, or null when the click started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void thePoweredByTabCallsMailsAndOpensTheStorePages() throws Exception {
		ViewGroup tabBar = (ViewGroup) activity.findViewById(R.id.tab_bar);
		// The powered-by tab is the last child of the tab bar.
		tabBar.getChildAt(tabBar.getChildCount() - 1).performClick();
		Waiting.until(() -> activity.getFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof PoweredByTabFragment);
		assertEquals("Call us", ((TextView) activity.findViewById(R.id.btn_poweredby_call)).getText().toString());

		Intent call = startedBy(R.id.btn_poweredby_call);
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:(555) 010 0199", call.getDataString());
		// The email button starts a chooser that carries the send intent in EXTRA_INTENT.
		Intent mail = startedBy(R.id.btn_poweredby_email).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The app tester button opens the market details page for the app's package.
		assertEquals("market://details?id=com.solrafen.snappii", startedBy(R.id.btn_poweredby_apptester).getDataString());
		assertTrue(startedBy(R.id.btn_poweredby_appstore).getDataString().startsWith("https://market.android.com/developer?pub="));
	}
}
