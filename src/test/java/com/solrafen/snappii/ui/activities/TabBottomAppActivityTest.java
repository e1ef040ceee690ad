/*
 * Opens TabBottomAppActivity against the backend, mostly for demo app 1001, and checks the forms
 * it shows: the tab bar, where controls sit, pushing and popping forms, a PDF submit, text
 * colours, list cell layout, location search with directions, and push registration. form reads
 * the FormFragment in the tab content and returns null until it holds a FormView; view finds a
 * control in it through DemoForms.find, and selectTab clicks a tab bar child and waits for the
 * named form. The controller is kept so each test's activity is destroyed afterwards.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.GCMIntentService;
import com.solrafen.snappii.DemoForms;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.PreferencesDelegate;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TabBottomAppActivityTest {

	/**
	 * Kept so the activity can be destroyed in destroy and, before reopening, in the push test.
	 */
	private ActivityController<TabBottomAppActivity> controller;
	private TabBottomAppActivity activity;

	@Before
	public void start() throws Exception {
		// The backend must be running before any activity asks it for the config.
		Waiting.startBackend();
		// the device's media host: every audio source plays for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Its navigation receiver is registered with the process-wide LocalBroadcastManager until it is destroyed. */
	@After
	public void destroy() {
		controller.destroy();
	}

	private void open(Intent intent) throws Exception {
		// setup runs the whole lifecycle up to a visible activity; the wait after it covers the
		// first form's asynchronous arrival.
		controller = Robolectric.buildActivity(TabBottomAppActivity.class, intent).setup();
		activity = controller.get();
		Waiting.until(() -> form() != null);
	}

	private FormView form() {
		// This is the framework FragmentManager, not the support one, so the form lives in
		// android.R.id.tabcontent.
		Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.tabcontent);
		return shown instanceof FormFragment && shown.getView() instanceof FormView ? (FormView) shown.getView() : null;
	}

	/** The view of the control with this id inside the shown form, or null. */
	private View view(String controlId) {
		return DemoForms.find(form(), controlId);
	}

	/**
	 * The same extras the preview sends for demo app 1001; isFinished is passed as a string.
	 */
	private void openDemoApp() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("appid", 1001);
		intent.putExtra("appname", "Demo App");
		intent.putExtra("appversion", "1.0.2");
		intent.putExtra("isFinished", "false");
		intent.putExtra("itunesversion", "1.0.0");
		open(intent);
	}

	@Test
	public void theDemoAppShowsItsTabsAndItsFirstFormWithEachControlAtItsFrame() throws Exception {
		openDemoApp();
		assertEquals("orderForm", form().getControlId());
		ViewGroup tabBar = (ViewGroup) activity.findViewById(R.id.tab_bar);
		// The tab bar has one child more than the config has tabs.
		assertEquals(SnappiiApplication.getConfig().getTabs().size() + 1, tabBar.getChildCount());
		for (String id : new String[] {"customer", "orderDate", "delivery", "toppings", "sizeSmall", "photo",
				"deliveryLocation", "calcTotal", "helpForm"}) {
			assertNotNull(id, view(id));
		}
		View customer = view("customer");
		View email = view("email");
		// email sits below customer, lined up on the same left edge.
		assertEquals(customer.getLeft(), email.getLeft());
		assertTrue(customer.getTop() < email.getTop());

		EditText text = (EditText) customer;
		text.setText("Ada");
		// Typing updates the control's value at once, with no extra step.
		assertEquals("Ada", ((SView) customer).getValue().getTextValue());
	}

	@Test
	public void aButtonPushesItsFormBackReturnsAndATabShowsItsForm() throws Exception {
		openDemoApp();
		// The button pushes helpForm, back returns to orderForm, and tab 1 shows placesForm.
		view("helpForm").performClick();
		Waiting.until(() -> form() != null && "helpForm".equals(form().getControlId()));
		activity.onBackPressed();
		Waiting.until(() -> form() != null && "orderForm".equals(form().getControlId()));

		selectTab(1, "placesForm");
	}

	@Test
	public void aPdfFormFilledInFromTheMoreTabComesBackAsAPdfHoldingWhatWasTyped() throws Exception {
		openDemoApp();
		selectTab(3, "moreForm");
		view("orderPdf").performClick();
		Waiting.until(() -> form() != null && "orderPdf".equals(form().getControlId()));
		((EditText) view("pdfCustomer")).setText("Ada Lovelace");
		((EditText) view("pdfTotal")).setText("12.5");
		shadowOf(activity).clearNextStartedActivities(); // the location permission's request
		form().submit();

		Waiting.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String link = shared.getStringExtra(Intent.EXTRA_TEXT);
		// The link text may have words before the URL, so everything from the first http is
		// fetched; ISO-8859-1 maps each byte to one char so the PDF's text strings can be
		// searched.
		String pdf = new String(IOUtils.toByteArray(new URL(link.substring(link.indexOf("http")))), "ISO-8859-1");
		assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(customer: Ada Lovelace)") && pdf.contains("(total: 12.5)"));
	}

	@Test
	public void labelsAndCalculatedFieldsAreInTheFormsTextColourNotTheButtonsWhite() throws Exception {
		openDemoApp();
		// The expected colour is the config's foreground colour, the same for labels, calculated
		// fields and a count on another tab.
		int foreground = SnappiiApplication.getConfig().getForegroundColor().toColor();
		for (String id : new String[] {"orderTitle", "giftWrapLabel", "total"}) {
			assertEquals(id, foreground, ((TextView) view(id)).getCurrentTextColor());
		}
		selectTab(3, "moreForm");
		assertEquals(foreground, ((TextView) view("placesCount")).getCurrentTextColor());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void thePlacesListShowsEachNameOnOneWholeLineInsideItsCell() throws Exception {
		openDemoApp();
		selectTab(1, "placesForm");
		SAdvancedListView places = (SAdvancedListView) view("placesList");
		Waiting.until(() -> places.getAdapter().getCount() > 0);
		TextView name = (TextView) DemoForms.find(places.getSubviewChildAt(0), "cellName");
		assertEquals(1, name.getLineCount());
		// One line plus the top and bottom padding fits inside the cell's height.
		assertTrue(name.getPaddingTop() + name.getLineHeight() + name.getPaddingBottom() <= name.getHeight());
	}

	/**
	 * index is the child's position in the tab bar.
	 */
	private void selectTab(int index, String formId) throws Exception {
		((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
		Waiting.until(() -> form() != null && formId.equals(form().getControlId()));
	}

	@Test
	public void withTheDevicesLocationTheSearchTabFindsNearbyBusinessesAndDirectionsStartThere() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before opening, so the activity can ask for the location.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openDemoApp();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7);
		here.setLongitude(-74.0);
		here.setTime(System.currentTimeMillis());
		// The location reaches the shadow LocationManager, so the search and directions can use
		// it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		selectTab(2, "searchForm");
		View search = view("placeSearch");
		((TextView) search.findViewById(R.id.txt_search)).setText("pizza");
		search.findViewById(R.id.btn_search).performClick();
		ListView results = (ListView) search.findViewById(android.R.id.list);
		Waiting.until(() -> results.getAdapter() != null && results.getCount() > 0);
		assertEquals("Harbor Pizza", ((Business) results.getItemAtPosition(0)).getName());

		selectTab(1, "placesForm");
		SAdvancedListView places = (SAdvancedListView) view("placesList");
		Waiting.until(() -> places.getAdapter().getCount() > 0);
		// onItemClick is called directly with position 0, opening the first place's detail form.
		places.onItemClick(places.getAdapter(), 0);
		Waiting.until(() -> "placeDetail".equals(form().getControlId()));
		view("directions").performClick();
		// The directions start at the simulated point, which the URL shows as 40.7,-74.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?saddr=40.7,-74&"));
	}

	@Test
	public void theFirstOpeningRegistersTheDeviceWithThePushHostOnce() throws Exception {
		openDemoApp();
		Application app = RuntimeEnvironment.getApplication();
		// The first opening asks for a start of the registration service; it is run by hand and
		// awaited until it stops itself.
		Intent started = shadowOf(app).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		Waiting.until(() -> shadowOf(service).isStoppedBySelf());
		String id = PreferencesDelegate.getSharedPreferences("appconfig").getString("registration_id", null);
		// The stored registration id begins with the sender id and a colon.
		assertTrue(id, id.startsWith(GCMIntentService.SENDER_ID + ":"));

		controller.destroy();
		openDemoApp();
		// After destroying and reopening, no new start is asked for, since an id is already
		// stored.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void aBuiltAppLoadsTheConfigOfItsAppDbId() throws Exception {
		// With no extras the activity loads the config for the appDbId in its resources.
		open(new Intent());
		assertEquals(activity.getResources().getInteger(R.integer.appDbId),
				(int) SnappiiApplication.getConfig().getAppDbId());
	}
}
