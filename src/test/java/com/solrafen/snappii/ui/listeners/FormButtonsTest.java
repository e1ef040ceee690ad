/*
 * Presses buttons and pickers on the demo app's forms without any tab navigation. DemoForms.start
 * gives an activity, DemoForms.show renders a chosen form value into it, and find looks up a
 * control's view by its control ID. Setup fixes the device location, which the directions and
 * place searches read. Results are checked through the intents the activity started, toasts, alert
 * and picker dialogs, the values written into the form's SFormValue, or the form manager's current
 * form value after navigating. DemoForms.connected switches connectivity so that online and
 * offline paths can be compared.
 */
package com.solrafen.snappii.ui.listeners;

import static com.solrafen.snappii.DemoForms.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.DemoForms;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.MapView;
import com.solrafen.snappii.ui.view.SBusinessValue;
import com.solrafen.snappii.ui.view.SCalendarValue;
import com.solrafen.snappii.ui.view.SFormValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/** The buttons and pickers of the demo app's forms, pressed as the user presses them. */
@RunWith(RobolectricTestRunner.class)
public class FormButtonsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = DemoForms.start();
        Location here = new Location("test");
        here.setLatitude(40.7);
        here.setLongitude(-74.0);
        // This location becomes the start point of directions and the centre of the place
        // searches.
        SnappiiApplication.getInstance().setLocation(here);
    }

    /** A place's detail form, as the places list opens it. */
    private FormView showPlace(DatasourceItem item) {
        // A placeDetail form bound to one datasource row, as a tap in the places list would bind
        // it.
        SFormValue place = new SFormValue("placeDetail");
        place.setDatasourceItem(item);
        return DemoForms.show(activity, place);
    }

    private Intent started() {
        // Each call takes the next started intent off the shadow's queue, so a later call does not
        // see it again; null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void getDirectionsOpensTheMapFromHereToThePlaceOrSaysTheLocationIsWrong() throws Exception {
        // Row 2001 with no field overridden; its location gives the destination.
        DatasourceItem cafe = DemoForms.row(2001, null, null);
        find(showPlace(cafe), "directions").performClick();
        // The start point is the fixed location, with -74.0 written as "-74".
        assertEquals("http://maps.google.com/maps?saddr=40.7,-74&daddr=40.7128,-74.006", started().getDataString());

        // Without a location in the row, the button shows the corrupted-location toast instead of
        // starting an intent.
        cafe.getValues().remove("location");
        find(showPlace(cafe), "directions").performClick();
        assertEquals(activity.getString(R.string.locationCorrupted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlacesNameToTheFacebookApp() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = PostFacebookListener.FACEBOOK_PACKAGE_NAME;
        facebook.applicationInfo = new ApplicationInfo();
        // An installed package with the name the listener looks for, so the post goes to that app.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        find(showPlace(DemoForms.row(2001, "name", "Central Cafe")), "sharePlace").performClick();
        Intent post = started();
        assertEquals(PostFacebookListener.FACEBOOK_PACKAGE_NAME, post.getPackage());
        assertEquals("Central Cafe", post.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tweetSendsThePlacesNameToTheTwitterAppAndNewsOpensTheFeed() throws Exception {
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = PostTwitterListener.TWITTER_PACKAGE_NAME;
        twitter.applicationInfo = new ApplicationInfo();
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        find(showPlace(DemoForms.row(2001, "name", "Napoli Slice")), "tweetPlace").performClick();
        Intent post = started();
        assertEquals(PostTwitterListener.TWITTER_PACKAGE_NAME, post.getPackage());
        assertEquals("Napoli Slice", post.getStringExtra(Intent.EXTRA_TEXT));

        // The more form's news button opens the configured feed with a view intent.
        find(DemoForms.show(activity, new SFormValue("moreForm")), "newsFeed").performClick();
        Intent feed = started();
        assertEquals(Intent.ACTION_VIEW, feed.getAction());
        assertEquals("http://127.0.0.1:8642/files/news.xml", feed.getDataString());
    }

    @Test
    public void aPdfFormWithoutInputsIsDownloadedOnceAndThenOpensFromTheDeviceEvenOffline() throws Exception {
        ((PdfFormControl) SnappiiApplication.getConfig().getControlById("orderPdf")).setPages(new ArrayList<>());
        View pdf = find(DemoForms.show(activity, new SFormValue("moreForm")), "orderPdf");
        DemoForms.connected(activity, false);
        pdf.performClick();
        // Offline with nothing stored yet, an error dialog is the only result.
        assertEquals(activity.getString(R.string.pdfLoadingErrorMessage), DemoForms.dialogMessage());

        DemoForms.connected(activity, true);
        pdf.performClick();
        // The download is asynchronous; peek leaves the intent in the queue for started() to take.
        Waiting.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/pdf", started().getType());

        DemoForms.connected(activity, false);
        // Offline again, the stored copy is opened from the device, and the file it points to is
        // not empty.
        pdf.performClick();
        Intent opened = started();
        assertEquals("application/pdf", opened.getType());
        assertTrue(new File(opened.getData().getPath()).length() > 0);
    }

    /** Shows the form, types "pizza" into its search control and presses Search; returns that control's view. */
    private View searchPizza(String formId, String controlId) {
        View search = find(DemoForms.show(activity, new SFormValue(formId)), controlId);
        ((TextView) search.findViewById(R.id.txt_search)).setText("pizza");
        search.findViewById(R.id.btn_search).performClick();
        return search;
    }

    @Test
    public void aFoundBusinessIsAddedToTheContacts() throws Exception {
        View search = searchPizza("searchForm", "placeSearch");
        ListView results = (ListView) search.findViewById(android.R.id.list);
        Waiting.until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        // Runs the pending navigation so the form manager holds the opened business's form.
        ShadowLooper.idleMainLooper();

        // That form is shown again so its addContact button can be found.
        find(DemoForms.show(activity, SnappiiApplication.getFormManager().getCurrentFormValue()), "addContact").performClick();
        Intent contact = started();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Harbor Pizza", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Harbor Pizza", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertTrue(contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL).contains("12 Bay Rd"));
    }

    @Test
    public void theBusinessesFoundAreMarkersOnTheMapAndAnInfoWindowTapOpensItsBusiness() throws Exception {
        View search = searchPizza("searchForm", "placeSearch");
        ListView results = (ListView) search.findViewById(android.R.id.list);
        // Exactly two results, so the map holds two markers.
        Waiting.until(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        ShadowLooper.idleMainLooper();
        // the map fits both: the northern one PADDING below its top, the other PADDING above its bottom
        View map = search.findViewById(R.id.search_map);
        // Fitted to both, the northern business lies PADDING below the map's top and the other
        // PADDING above its bottom.
        assertEquals("Napoli Slice", openFromMap(map, MapView.PADDING));
        assertEquals("Harbor Pizza", openFromMap(map, map.getHeight() - MapView.PADDING));
    }

    /** Taps the marker at that height of the map's middle, then its info window above its 48-pixel icon. */
    private static String openFromMap(View map, float y) {
        // Two taps per business: 10 pixels above y for the marker, then 68 above for its info
        // window; with y of 100 they land at 90 and 32.
        for (float tapped : new float[] {y - 10, y - 48 - 20}) {
            long now = SystemClock.uptimeMillis();
            // Only up events are dispatched, at the map's horizontal centre.
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, tapped, 0));
        }
        SFormValue opened = SnappiiApplication.getFormManager().getCurrentFormValue();
        // The info-window tap opens a business form whose nearby-item value names the business.
        return ((SBusinessValue) opened.getValueByControlId("nearby-item")).getBusiness().getName();
    }

    @Test
    public void aWebSearchListsOnlyThePagesOfTheConfiguredSite() throws Exception {
        View search = searchPizza("webSearchForm", "webSearch");
        ListView results = (ListView) search.findViewById(android.R.id.list);
        Waiting.until(() -> results.getAdapter() != null);
        // A single result from the configured site is listed.
        assertEquals(1, results.getCount());
        assertEquals("http://springfield.example.org/events", ((Business) results.getItemAtPosition(0)).getUrl());
    }

    @Test
    public void aChoiceFromADataSourceListsTheBackendsRowsWhenPressed() throws Exception {
        find(DemoForms.show(activity, new SFormValue("orderForm")), "category").performClick();
        // The options dialog appears before the backend rows arrive, so the wait also needs all 4
        // rows.
        Waiting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 4);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pizza", String.valueOf(options.getListView().getItemAtPosition(2)));
    }

    @Test
    public void timeAndDateTimePickersWriteWhatWasPicked() throws Exception {
        ((TextInput) SnappiiApplication.getConfig().getControlById("orderDate")).setDataType(DataType.DATETIME);
        FormView order = DemoForms.show(activity, new SFormValue("orderForm"));
        find(order, "pickupTime").performClick();
        pickTime(14, 30);
        Calendar pickup = ((SCalendarValue) order.getValue().getValueByControlId("pickupTime")).getCalendar();
        // Compared in minutes of the day: 14 * 60 + 30 = 870.
        assertEquals(14 * 60 + 30, pickup.get(Calendar.HOUR_OF_DAY) * 60 + pickup.get(Calendar.MINUTE));

        find(order, "orderDate").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MARCH, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens the time picker; idling lets it appear before pickTime reads
        // the latest dialog.
        ShadowLooper.idleMainLooper();
        pickTime(9, 15);
        Calendar ordered = ((SCalendarValue) order.getValue().getValueByControlId("orderDate")).getCalendar();
        // %tF formats year, month and day, and %<tR the hour and minute of the same calendar.
        assertEquals("2024-03-05 09:15", String.format("%tF %<tR", ordered));
    }

    private static void pickTime(int hour, int minute) {
        // Assumes the latest dialog is the time picker that the previous step opened.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
