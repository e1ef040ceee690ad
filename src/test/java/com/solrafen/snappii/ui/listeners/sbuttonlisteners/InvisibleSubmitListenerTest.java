/*
 * Tests the "Mark delivered" action of an order's detail form against the demo backend. Each test
 * adds its own order row to data source 2003 and finds it again by customer name. It then opens
 * the detail form with that row, as the orders list does, and clicks "markDelivered". The tests
 * wait for the dialog message, then check the stored row, the error title for a row deleted
 * beforehand, or how many progress dialogs were shown.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static com.solrafen.snappii.DemoForms.dialogMessage;
import static com.solrafen.snappii.DemoForms.dialogTitle;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;

import com.solrafen.snappii.DemoForms;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.SFormValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** The "Mark delivered" button of an order's detail form: an invisible form running the backend's command. */
@RunWith(RobolectricTestRunner.class)
public class InvisibleSubmitListenerTest {
    private Activity activity;
    /**
     * The nanoTime suffix gives each test run its own customer, so the lookups by customer match
     * the row this test's setUp added and no other.
     */
    private final String customer = "Bob " + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        activity = DemoForms.start();
        Map<String, String> values = new HashMap<String, String>();
        values.put("orderId", "o-" + customer);
        values.put("customer", customer);
        values.put("delivery", "No");
        // The row starts with delivery "No", so the first test can see it become "Yes".
        DataSourceManager.getInstance().add(2003, values);
    }

    /** Opens the order's detail form as the orders list does and presses "Mark delivered". */
    private void pressMarkDelivered(DatasourceItem order) {
        SFormValue value = new SFormValue("orderDetail");
        value.setDatasourceItem(order);
        // The orders list is given as the parent control, the same as when a user opens the form
        // from the list.
        value.setParentControlId("ordersList");
        DemoForms.find(DemoForms.show(activity, value), "markDelivered").performClick();
    }

    @Test
    public void theOrderIsMarkedDeliveredOnTheServerAndTheUserIsTold() throws Exception {
        pressMarkDelivered(DemoForms.row(2003, "customer", customer));
        Waiting.until(() -> "The order is marked as delivered.".equals(dialogMessage()));
        // The row is looked up again rather than reusing the earlier item, so the assertion reads
        // the stored value after the command ran.
        assertEquals("Yes", DemoForms.row(2003, "customer", customer).getRawValues().get("delivery"));
    }

    @Test
    public void anOrderRemovedMeanwhileGetsTheServersErrorMessage() throws Exception {
        DatasourceItem order = DemoForms.row(2003, "customer", customer);
        // The item is still held after its row is removed, so the form is opened with a row the
        // backend can no longer find.
        DataSourceManager.getInstance().remove(2003, order.getPrimaryKey());
        pressMarkDelivered(order);
        Waiting.until(() -> "The record no longer exists".equals(dialogMessage()));
        assertEquals(activity.getString(R.string.alertErrorTitle), dialogTitle());
    }

    @Test
    public void aFormWaitingForADataSourceFieldIsSubmittedOnce() throws Exception {
        // The invisible form counts the orders in a field of its own, which has a default value too.
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        // The config's empty pages array is replaced by one page holding a dsCalculatedField that
        // counts data source 2003 with the default "0". The edited JSON is then parsed and
        // installed as the app config before the button is pressed.
        SnappiiApplication.setConfig(Config.parse(activity, text.replace("\"pages\": []", "\"pages\": [[{\"type\": \"dsCalculatedField\", "
                + "\"id\": \"ordersCount\", \"dataSourceId\": 2003, \"aggregateFunction\": \"COUNT\", \"defaultValue\": \"0\"}]]"), 0));
        pressMarkDelivered(DemoForms.row(2003, "customer", customer));
        Waiting.until(() -> "The order is marked as delivered.".equals(dialogMessage()));
        // Counts the CustomProgressDialogs among every dialog shown so far; the test expects
        // exactly one, showing the form was sent a single time while its data-source field loaded.
        int submissions = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            submissions += dialog instanceof CustomProgressDialog ? 1 : 0;
        }
        assertEquals(1, submissions);
    }
}
