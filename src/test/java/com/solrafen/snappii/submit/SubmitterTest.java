/*
 * Shows the demo app's order form through DemoForms, fills in the customer and submits it, then
 * checks the backend rows, the dialog shown afterwards and the FormSubmitTaskHelper queue of
 * unfinished submits. Tests change the order form's control from the loaded config before
 * submitting, by adding actions or turning on report format choice and sharing, so that submit
 * runs the added behaviour. The unique customer name lets DemoForms.row find this test's own order
 * on the backend.
 */
package com.solrafen.snappii.submit;

import static com.solrafen.snappii.DemoForms.dialogMessage;
import static com.solrafen.snappii.DemoForms.dialogTitle;
import static com.solrafen.snappii.DemoForms.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.solrafen.snappii.DemoForms;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.FormSubmitTaskHelper;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** The demo app's order form submitted through FormView and Submitter, with the actions its author can add. */
@RunWith(RobolectricTestRunner.class)
public class SubmitterTest {
    private Activity activity;
    private UniversalFormControl order;
    private FormView form;
    /**
     * The nanoTime suffix keeps each test's order apart from rows earlier tests left on the same
     * backend.
     */
    private final String customer = "Ann " + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        activity = DemoForms.start();
        order = SnappiiApplication.getConfig().getControlById("orderForm");
        form = DemoForms.show(activity, new SFormValue("orderForm"));
    }

    /** Types the customer's name and presses Submit. */
    private void submitOrder() {
        ((TextView) DemoForms.find(form, "customer")).setText(customer);
        form.submit();
    }

    /**
     * The helper is closed even if reading the unfinished records throws.
     */
    private List<FormSubmitTaskRecord> queued() throws Exception {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(activity);
        try {
            return helper.getUnfinished();
        } finally {
            helper.close();
        }
    }

    /**
     * The parsed action is appended after the form's existing actions.
     */
    private void addAction(String json) {
        order.getActions().add(new FormAction(new JsonParser().parse(json).getAsJsonObject()));
    }

    @Test
    public void anOrderSentOnlineIsStoredWithItsItemRowsAndNothingStaysQueued() throws Exception {
        // Both item controls are marked non-empty and non-default so their text counts as entered.
        SFormValue item = new SFormValue("itemForm");
        for (String controlId : new String[] {"itemName", "itemQty"}) {
            SValue value = new SValue(controlId);
            value.setTextValue(controlId.equals("itemName") ? "Cake" : "2");
            value.setEmpty(false);
            value.setDefault(false);
            item.addControlValue(value);
        }
        Bundle at = new Bundle();
        at.putString("table_id", "items");
        at.putInt("position", -1);
        // The Bundle names the items table and position -1 for the item form's result, which the
        // submit then sends as an item row.
        form.setFormResult(item, at);
        submitOrder();

        Waiting.until(() -> "Thank you, your order is sent".equals(dialogMessage()));
        Map<String, String> stored = row(2003, "customer", customer).getRawValues();
        // The item row is found through the orderId the backend stored on the order row.
        Map<String, String> itemRow = row(2004, "orderId", stored.get("orderId")).getRawValues();
        assertEquals("Cake", itemRow.get("itemName"));
        assertEquals("2", itemRow.get("itemQty"));
        assertTrue(queued().isEmpty());
    }

    @Test
    public void anEmailedOrderAsksForTheReportFormatAndSharesTheReportTheServerMadeInIt() throws Exception {
        addAction("{\"actionType\": \"email\"}");
        order.setAllowUserChooseFormat(true);
        order.setEnableFormReportSharing(true);
        order.setFormReportSharingMode(UniversalFormControl.FormReportSharingMode.ALWAYS);
        submitOrder();

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.chooseFormatDialogTitle), dialogTitle());
        // The first format in the list gives an .xls report, as the asserts below show; the
        // positive button confirms the choice.
        choice.getListView().performItemClick(null, 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waiting.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String links = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(links, links.contains(".xls"));
        assertFalse(links, links.contains(".pdf"));
        // The success message still follows the sharing step.
        Waiting.until(() -> "Thank you, your order is sent".equals(dialogMessage()));
    }

    @Test
    public void aFailedServerRequestIsShownAsAnErrorAndStaysQueuedAlone() throws Exception {
        // A GET for a page the backend does not have, so the request fails.
        addAction("{\"actionType\": \"serverRequest\", \"url\": \"http://127.0.0.1:8642/files/no-such-page\", \"methodType\": \"GET\"}");
        submitOrder();

        Waiting.until(() -> "Error".equals(dialogTitle()));
        assertEquals(activity.getString(R.string.formSubmitErrorMessage), dialogMessage());
        // Pressing the positive button dismisses the error dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waiting.until(() -> true);
        // the form keeps the user's input; the order itself was stored, only the request waits for the next run
        assertEquals(customer, form.getValue().getValueByControlId("customer").getTextValue());
        // The order itself was stored despite the failed action.
        assertNotNull(row(2003, "customer", customer));
        List<FormSubmitTaskRecord> waiting = queued();
        assertEquals(1, waiting.size());
        // The queued record holds only the failed serverRequest, so a retry does not send the
        // order again.
        assertEquals(1, waiting.get(0).getActions().getList().size());
        assertEquals("serverRequest", waiting.get(0).getActions().getList().get(0).getActionType());
    }
}
