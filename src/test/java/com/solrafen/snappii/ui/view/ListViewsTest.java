/*
 * Robolectric tests that drive the demo app's list forms end to end. Before every test, setUp
 * starts the backend and installs the demo config on a new activity. Each test then builds a form
 * with ViewsTestSupport.showForm, finds its controls by control id, and clicks rows, dialogs and
 * buttons. List rows arrive from the data source asynchronously, so the tests wait in waitForRows
 * until the adapter holds the expected count before asserting.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.AdvancedSearchCondition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Lists and uploads of the demo app against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {
    /**
     * The activity the demo config is parsed with; every test sets its forms as this activity's
     * content.
     */
    private Activity activity;

    /**
     * Runs before every test, so each one gets a new activity with the demo config and a started
     * backend.
     */
    @Before
    public void setUp() throws Exception {
        Waiting.startBackend();
        activity = ViewsTestSupport.startWithDemoConfig();
    }

    /**
     * Polls through Waiting.until until the adapter holds exactly count rows and reports no
     * data-source error. The count must match exactly, so a wait for 1 row after a search does not
     * pass while the earlier 8 rows are still listed.
     */
    private static void waitForRows(final SBaseListView list, final int count) throws Exception {
        Waiting.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count && !list.getAdapter().isDataSourceError();
            }
        });
    }

    /**
     * The form value the form manager holds as current; onItemClick replaces it when a row opens a
     * form, so it is read again after each click.
     */
    private SFormValue currentForm() {
        return SnappiiApplication.getFormManager().getCurrentFormValue();
    }

    /**
     * Covers the touch lock, row navigation, marking a favorite and renaming it, across
     * placesForm, placeDetail and moreForm.
     */
    @Test
    public void aTappedRowOpensItsDetailFormAndCanBecomeAFavoriteRenamedFromTheMoreForm() throws Exception {
        FormView placesForm = ViewsTestSupport.showForm(activity, new SFormValue("placesForm"));
        SAdvancedListView places = ViewsTestSupport.find(placesForm, "placesList");
        waitForRows(places, 8);
        // A touch on the list (below its rows) locks the form page's scrolling until the gesture ends, even when the system cancels it.
        ViewGroup rows = (ViewGroup) places.getSubviewChildAt(0).getParent();
        // One pixel under the last row's bottom, so the gesture starts on the rows' container but
        // on no row.
        int below = rows.getChildAt(rows.getChildCount() - 1).getBottom() + 1;
        // Climbs the parents of the rows' container up to the LockableScrollView that holds the
        // form.
        ViewParent page = rows.getParent();
        while (!(page instanceof LockableScrollView)) {
            page = page.getParent();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, below, 0));
        // While the DOWN is still in progress, the page's onTouchEvent returns false, so the page
        // refuses the touch.
        assertFalse(((LockableScrollView) page).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, below, 0));
        // After a CANCEL (not an UP), the page handles touches again.
        assertTrue(((LockableScrollView) page).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // Calls the list's item handler directly for row 0 instead of simulating a tap; this makes
        // placeDetail the current form.
        places.onItemClick(places.getAdapter(), 0);
        SFormValue detail = currentForm();
        assertEquals("placeDetail", detail.getControlId());
        // The row's name is kept to check later that the favorite opens this same item.
        String name = detail.getDatasourceItem().getRawValues().get("name");

        FormView detailForm = ViewsTestSupport.showForm(activity, detail);
        // Marking the shown item as a favorite is what gives moreForm's favorites list its single
        // row below.
        ViewsTestSupport.find(detailForm, "favPlace").performClick();
        FormView moreForm = ViewsTestSupport.showForm(activity, new SFormValue("moreForm"));
        FavoritesAdvancedListView favorites = ViewsTestSupport.find(moreForm, "favoritesList");
        waitForRows(favorites, 1);
        // moreForm is made the root form before the favorite row is clicked; the asserts check
        // that the click still leads to placeDetail with the same name.
        SnappiiApplication.getFormManager().setRootForm(new SFormValue("moreForm"));
        favorites.onItemClick(favorites.getAdapter(), 0);
        assertEquals("placeDetail", currentForm().getControlId());
        assertEquals(name, currentForm().getDatasourceItem().getRawValues().get("name"));

        // A favorite row carries a visible edit button; clicking it opens the rename dialog with a
        // text input.
        View edit = favorites.getSubviewChildAt(0).findViewById(R.id.edit_button);
        assertTrue(edit.isShown());
        edit.performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("My lunch place");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // moreForm is shown again, so the list is rebuilt and reloaded, and the new name is read
        // from the new row view.
        favorites = ViewsTestSupport.find(ViewsTestSupport.showForm(activity, new SFormValue("moreForm")), "favoritesList");
        waitForRows(favorites, 1);
        assertEquals("My lunch place", ((TextView) ViewsTestSupport.find(favorites.getSubviewChildAt(0), "favName")).getText().toString());
    }

    @Test
    public void theTrackingListShowsTheDynamoRowsItsWhereItemsKeep() throws Exception {
        SAdvancedListView tracking = ViewsTestSupport.find(ViewsTestSupport.showForm(activity, new SFormValue("trackingForm")), "trackingList");
        waitForRows(tracking, 4);
        // All four rows must show device-1 in their trackDevice control.
        for (int i = 0; i < 4; i++) {
            assertEquals("device-1", ((TextView) ViewsTestSupport.find(tracking.getSubviewChildAt(i), "trackDevice")).getText().toString());
        }
    }

    /** Opens the list's search, picks the condition of the field (the fields' order in the config), types the values and searches. */
    private static void search(SBaseListView list, int field, AdvancedSearchCondition condition, String... values) {
        // Clicking the list's first child opens the advanced-search dialog, which Robolectric then
        // reports as the latest one.
        list.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fields live in the first child of the dialog's view.
        ViewGroup panel = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // Each field has a label, a spinner and two inputs.
        Spinner spinner = (Spinner) panel.getChildAt(field * 4 + 1);
        // Selects the condition by its position in the spinner's adapter. For field 1, the spinner
        // is child 1*4+1 = 5.
        spinner.setSelection(((ArrayAdapter<AdvancedSearchCondition>) spinner.getAdapter()).getPosition(condition));
        // Lets main-looper work queued by the selection run, so that the inputs the condition uses
        // are shown before they are filled.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < values.length; i++) {
            // Value i goes to child field*4+2+i; for field 1, the two values go to children 6 and
            // 7. Each input must be visible, so a field takes at most two values.
            EditText input = (EditText) panel.getChildAt(field * 4 + 2 + i);
            assertTrue(input.isShown());
            input.setText(values[i]);
        }
        // The positive button runs the search; callers then wait for the new row count.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads each adapter item's raw name value, in adapter order, which is the order the asserts
     * compare.
     */
    private static List<String> names(SBaseListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).getRawValues().get("name"));
        }
        return names;
    }

    @Test
    public void theAdvancedSearchListsThePlacesItsConditionsKeep() throws Exception {
        SAdvancedListView places = ViewsTestSupport.find(ViewsTestSupport.showForm(activity, new SFormValue("placesForm")), "placesList");
        waitForRows(places, 8);
        // Field 0 containing pizza leaves 1 of the 8 places.
        search(places, 0, AdvancedSearchCondition.CONTAINS, "pizza");
        waitForRows(places, 1);
        assertEquals(Arrays.asList("Harbor Pizza"), names(places));
        // This search yields 3 rows, more than the 1 left by the pizza search, so it is not
        // combined with the earlier condition.
        search(places, 1, AdvancedSearchCondition.RANGE, "4.5", "4.8");
        waitForRows(places, 3);
        assertEquals(Arrays.asList("Central Cafe", "Corner Bakery", "Napoli Slice"), names(places));
        // DEFAULT_VALUE on field 0 with no values brings back all 8 places.
        search(places, 0, AdvancedSearchCondition.DEFAULT_VALUE);
        waitForRows(places, 8);
    }

    @Test
    public void aChoiceFromADataSourceFiltersTheTableSelection() throws Exception {
        final FormView form = ViewsTestSupport.showForm(activity, new SFormValue("orderForm"));
        // The dialog shown before the choices are asked for, so the wait below can tell when a new
        // choices dialog has appeared.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((SMultiChoiceView) ViewsTestSupport.find(form, "category")).showChoicesDialog();
        Waiting.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        // The first choice is picked; the assert shows it is Bakery.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("Bakery", form.getValue().getValueByControlId("category").getTextValue());

        SAdvancedListView pickPlaces = ViewsTestSupport.find(form, "pickPlaces");
        // With Bakery chosen, pickPlaces lists 2 rows.
        waitForRows(pickPlaces, 2);
        // Clicking row 1 adds exactly that row to the form's table selection value, a row whose
        // category is Bakery.
        pickPlaces.onItemClick(pickPlaces.getAdapter(), 1);
        STableSelectionValue picked = (STableSelectionValue) form.getValue().getValueByControlId("pickPlaces");
        assertEquals(1, picked.getRows().size());
        assertEquals("Bakery", picked.getRows().get(0).getDatasourceItem().getRawValues().get("category"));

        // The checked row's view, recycled for an unchecked row, changes no selection as it is bound.
        ShadowLooper.idleMainLooper();
        // Once the looper has run, row 1's view shows its checkbox checked.
        View checkedRow = pickPlaces.getSubviewChildAt(1);
        assertTrue(((CheckBox) checkedRow.findViewById(R.id.checkbox)).isChecked());
        // A one-element array lets the lambda count calls of the user-input listener.
        final int[] inputs = {0};
        pickPlaces.setUserInputListener(() -> inputs[0]++);
        // Binds row 0 into the checked row's view. The counter must stay 0 and the checked items
        // must stay at 1.
        pickPlaces.getAdapter().getView(0, checkedRow, pickPlaces);
        assertEquals(0, inputs[0]);
        assertEquals(1, pickPlaces.getAdapter().getCheckedItems().size());
    }

    @Test
    public void aPickedFileIsUploadedIntoTheDataSource() throws Exception {
        FormView form = ViewsTestSupport.showForm(activity, new SFormValue("orderForm"));
        // A temporary CSV file with a header line and one item row.
        File csv = File.createTempFile("items", ".csv");
        Files.write(csv.toPath(), "itemName,itemQty\nTea,2\n".getBytes("UTF-8"));
        ViewsTestSupport.find(form, "importItems").performClick();
        // The import button started a picker activity; its intent is taken so that a result can be
        // delivered for it.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Answers the picker with RESULT_OK and the CSV's file URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        // Confirms the dialog shown after the file is picked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The upload finishes asynchronously. The test polls until any toast appears, then checks
        // that it reads Data uploaded.
        Waiting.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Data uploaded", ShadowToast.getTextOfLatestToast());
    }
}
