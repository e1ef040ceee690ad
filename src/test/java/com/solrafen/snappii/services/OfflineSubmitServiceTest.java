/*
 * Checks that form submits and data-source writes made while the emulated network is down are kept
 * in local tables and later sent by OfflineSubmitService. setConnected swaps the active network on
 * the shadow ConnectivityManager, and connectivityChanged broadcasts the change and returns the
 * service start the receiver asked for. Robolectric only records started services, so runService
 * creates and runs the service by hand and waits for it to stop itself. queued reports the local
 * unfinished counts and backendRows counts matching rows on the backend, so each test compares
 * both sides before and after a start.
 */
package com.solrafen.snappii.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.FormSubmitTaskHelper;
import com.solrafen.snappii.database.PendingQueryHelper;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What is kept offline is sent when the connection comes back: ConnectivityChangeReceiver, registered when the application starts, starts this service. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSubmitServiceTest {
    /**
     * The receiver is registered on this application context, so broadcasts and started-service
     * checks go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Waiting.startBackend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test begins with the config of app 1001.
        loadDemoConfig(1001);
    }

    /**
     * Reads the backend's config file for app 1001 from the working directory and swaps only its
     * appDbId. The replacement needs the exact text "appDbId": 1001 with one space; if the file's
     * spacing differed, nothing would be replaced and the id would stay 1001.
     */
    private void loadDemoConfig(int appDbId) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        SnappiiApplication.setConfig(Config.parse(activity, text.replace("\"appDbId\": 1001", "\"appDbId\": " + appDbId), 0));
    }

    /**
     * The detailed state, the connected flag and the coarse state all follow on, so any check the
     * receiver makes sees the same answer.
     */
    private void setConnected(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Tells the app the connectivity changed; returns the service start it asked for, or null. */
    private Intent connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper; idling it lets onReceive run before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the entry removes it, so a later call returns null unless a new start was asked
        // for.
        return shadowOf(app).getNextStartedService();
    }

    private void runService(Intent start) throws Exception {
        assertNotNull("the receiver asked for no start", start);
        // Flags 0 and start id 1 hand the receiver's intent to onStartCommand as the system would.
        OfflineSubmitService service = Robolectric.buildService(OfflineSubmitService.class, start).create().startCommand(0, 1).get();
        // The service stopping itself marks the end of its sending pass, so the asserts after this
        // see its results.
        Waiting.until(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Unfinished pending data-source writes and unfinished stored form submits. */
    private String queued() throws Exception {
        PendingQueryHelper queries = PendingQueryHelper.getHelper(app);
        FormSubmitTaskHelper forms = FormSubmitTaskHelper.getHelper(app);
        // Both helpers are closed even when a query throws; the single string lets a test compare
        // both counts in one equals.
        try {
            return queries.getUnfinished().size() + " queries, " + forms.getUnfinished().size() + " forms";
        } finally {
            queries.close();
            forms.close();
        }
    }

    /** How many rows of the data source the backend keeps with that value. */
    private long backendRows(int dataSourceId, String field, String value) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        // Selects the whole data source with a live request and counts the rows whose raw value in
        // field equals value exactly.
        return new NewSnappiiRequestor(app).dataSourceSelect(query, null).getItems().stream()
                .filter(item -> value.equals(item.getRawValues().get(field))).count();
    }

    /**
     * Depth-first search for the SView whose control id is customer; the first match in child
     * order wins, and null comes back if none exists.
     */
    private static View customer(View view) {
        if (view instanceof SView && "customer".equals(((SView) view).getControlId())) {
            return view;
        }
        // The instanceof check sits in the loop condition, so a leaf view ends the loop before any
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = customer(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anOrderSentOfflineReachesTheBackendOnceWhenTheConnectionComesBack() throws Exception {
        setConnected(false);
        SnappiiApplication.getFormManager().setRootForm(new SFormValue("orderForm"));
        FormView form = FormView.createView(activity, SnappiiApplication.getFormManager().getFormControl("orderForm"));
        activity.setContentView(form);
        form.setValue(SnappiiApplication.getFormManager().getCurrentFormValue());
        // Lets work the form posted to the main looper run before its fields are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) customer(form)).setText("Olga Offline");
        form.submit();
        // One submit offline leaves one pending write and one stored form record.
        Waiting.until(() -> queued().equals("1 queries, 1 forms"));
        // While offline the receiver asks for no start, and the backend still has no such row.
        assertNull("no start while offline", connectivityChanged());
        assertEquals(0, backendRows(2003, "customer", "Olga Offline"));

        setConnected(true);
        runService(connectivityChanged());
        // Both queued records describe the same order, yet the backend ends up with exactly one
        // row and both queues empty.
        assertEquals(1, backendRows(2003, "customer", "Olga Offline"));
        assertEquals("0 queries, 0 forms", queued());
    }

    @Test
    public void aWriteTheBackendRefusesStaysQueuedForTheNextStart() throws Exception {
        setConnected(false);
        // The write is queued while the config names an app the backend does not know.
        loadDemoConfig(9999); // an app the backend does not know
        Map<String, String> place = new HashMap<String, String>();
        place.put("orderId", "o-1001");
        place.put("name", "Corner Cafe");
        DataSourceManager.getInstance().add(2006, place);

        setConnected(true);
        runService(connectivityChanged());
        // The refused write stays unfinished after the service pass instead of being dropped.
        assertEquals("1 queries, 0 forms", queued());
        loadDemoConfig(1001);
        // With the config back to 1001, the next start sends the same queued write.
        runService(connectivityChanged());
        assertEquals("0 queries, 0 forms", queued());
        assertEquals(1, backendRows(2006, "name", "Corner Cafe"));

        SnappiiApplication.setConfig(null);
        // Without a loaded config the receiver asks for no start at all.
        assertNull("no app loaded, nothing to send", connectivityChanged());
    }

    @Test
    public void aRowAddedAndThenChangedOfflineIsChangedOnTheBackendUnderTheKeyItGave() throws Exception {
        setConnected(false);
        Map<String, String> place = new HashMap<String, String>();
        place.put("orderId", "o-1001");
        place.put("name", "Kiosk");
        // The key the local add returns is the one the offline update names.
        String localKey = DataSourceManager.getInstance().add(2006, place).getSnappiiPrimaryKey();
        place.put("name", "Kiosk by the park");
        DataSourceManager.getInstance().update(2006, localKey, place);

        setConnected(true);
        runService(connectivityChanged());
        assertEquals("0 queries, 0 forms", queued());
        // No row keeps the first name and one row holds the new one, so the update reached the row
        // the add created on the backend.
        assertEquals(0, backendRows(2006, "name", "Kiosk"));
        assertEquals(1, backendRows(2006, "name", "Kiosk by the park"));
    }
}
