/*
 * Tests that the inputs of the demo's order form, built from the demo config, write their edits
 * into the form's value model. Covered are typing, a date set through DateSetListener, radio
 * groups, the multi-choice dialog, the location picker's result, a gallery image and deleting a
 * table row. Each test starts with a fresh activity and a fresh orderForm shown by setUp, and
 * reads results back through value().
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
import android.widget.ListView;

import com.solrafen.snappii.ui.activities.LocationInputActivity;
import com.solrafen.snappii.ui.listeners.DateSetListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** The inputs of the demo's order form, built by Config.parse and FormView, edited as a user does. */
@RunWith(RobolectricTestRunner.class)
public class InputViewsTest {
    private Activity activity;
    private FormView form;

    @Before
    public void setUp() throws Exception {
        activity = ViewsTestSupport.startWithDemoConfig();
        form = ViewsTestSupport.showForm(activity, new SFormValue("orderForm"));
    }

    private SValue value(String controlId) {
        return form.getValue().getValueByControlId(controlId);
    }

    @Test
    public void typingPickingAndChoosingChangeTheFormValues() {
        ((SEditTextView) ViewsTestSupport.find(form, "customer")).setText("Alice");
        assertEquals("Alice", value("customer").getTextValue());

        SDateInputView date = ViewsTestSupport.find(form, "orderDate");
        // The month is the zero-based Calendar constant. February 29, 2024 is a valid leap day and
        // lands as day 29.
        new DateSetListener(date).onDateSet(null, 2024, Calendar.FEBRUARY, 29);
        Calendar picked = ((SCalendarValue) value("orderDate")).getCalendar();
        assertEquals(29, picked.get(Calendar.DAY_OF_MONTH));
        assertFalse(date.getText().toString().isEmpty());

        SRadioInputView medium = ViewsTestSupport.find(form, "sizeMedium");
        SRadioInputView small = ViewsTestSupport.find(form, "sizeSmall");
        medium.performClick();
        small.performClick();
        // A second click on a checked radio keeps it checked instead of unchecking it.
        small.performClick();
        assertTrue(small.isChecked());
        assertFalse(medium.isChecked());
        SFormValue submitted = form.getValue().clone("orderForm");
        // updateGroupsValue works on a clone named orderForm and writes the chosen radio's text,
        // "Small", into that clone's value.
        RadioInputManager.updateGroupsValue(submitted);
        assertEquals("Small", submitted.getValueByControlId("sizeSmall").getTextValue());

        ((SMultiChoiceView) ViewsTestSupport.find(form, "toppings")).showChoicesDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = dialog.getListView();
        options.performItemClick(null, 0, 0);
        // Options at positions 0 and 2 are checked. The positive button stores their labels joined
        // by ", " in list order.
        options.performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Cheese, Mushrooms", value("toppings").getTextValue());
    }

    @Test
    public void pickersHandTheirResultsToTheValues() throws Exception {
        ShadowActivity shadowActivity = shadowOf(activity);
        ViewsTestSupport.find(form, "deliveryLocation").performClick();
        Intent picker = shadowActivity.getNextStartedActivity();
        assertEquals(LocationInputActivity.class.getName(), picker.getComponent().getClassName());
        shadowActivity.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 48.85).putExtra("longitude", 2.35).putExtra("adress", "Paris"));
        SLocationValue location = (SLocationValue) value("deliveryLocation");
        assertEquals(48.85, location.getLatitude(), 1e-9);
        assertEquals(2.35, location.getLongitude(), 1e-9);

        File picture = File.createTempFile("picture", ".jpg");
        // The picture is three bytes long, so the file size can show that the stored file holds
        // the picked content.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ViewsTestSupport.find(form, "photo").performClick();
        // Item 1 of the photo dialog opens the gallery through ACTION_GET_CONTENT.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowActivity.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String path = ((SImageValue) value("photo")).getPath();
        // The stored path is a URI string; parsing it back and finding a length of 3 shows it
        // points to the picked bytes.
        assertEquals(3, new File(Uri.parse(path).getPath()).length());
    }

    @Test
    public void deletingATableRowRemovesOnlyThatRow() {
        STableInputView table = ViewsTestSupport.find(form, "items");
        // An empty row first, whose view the Tea row then takes over.
        table.setRow(-1, null);
        ShadowLooper.idleMainLooper();
        for (String name : new String[]{"Tea", "Cake"}) {
            SFormValue row = new SFormValue("itemForm");
            for (String controlId : new String[]{"itemName", "itemQty"}) {
                SValue item = new SValue(controlId);
                item.setTextValue(controlId.equals("itemName") ? name : "1");
                row.addControlValue(item);
            }
            table.setRow(name.equals("Tea") ? 0 : -1, row);
        }
        ShadowLooper.idleMainLooper();
        // A row's item view is the first child of each child ViewGroup of the table, so this is
        // the Tea row.
        TableInputItemView first = (TableInputItemView) ((android.view.ViewGroup) table.getChildAt(0)).getChildAt(0);
        first.getDeleteButton().performClick();
        STableInputValue rows = (STableInputValue) value("items");
        // Only the Cake row remains in the table's value after the delete.
        assertEquals(1, rows.getRows().size());
        assertEquals("Cake", rows.getRows().get(0).getValueByControlId("itemName").getTextValue());
    }
}
