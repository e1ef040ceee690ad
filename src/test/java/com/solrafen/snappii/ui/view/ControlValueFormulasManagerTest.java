/*
 * Tests ControlValueFormulasManager and DefaultValueFormulasManager on one form, "calc", loaded
 * into the demo config with the backend running. Values go into one shared SFormValue through set.
 * The listeners write every recalculated value into reported under the control id, and every
 * enabled or shown flag under "id.enabled" or "id.shown". The tests check chained formulas, that
 * updates are ignored until setEnabled(true), that defaults fill only empty controls, and that a
 * data-source field counts filtered rows.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DataTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Formulas of calculated fields, enable/show conditions, default values and data-source fields of one form. */
@RunWith(RobolectricTestRunner.class)
public class ControlValueFormulasManagerTest {
    /**
     * gross reads net, which is declared after it, so results cannot come from list order alone.
     * With cost 2.5 and qty 3: net is 7.5, gross is 15, label is "Total: 15". The note control is
     * enabled when qty > 2 and shown when kind is "gift". The greeting default reads the city
     * default. catCount counts the rows of data source 2001 whose category equals kind.
     */
    private static final String FORM = "[{type:'form',id:'calc',controls:[{type:'text',id:'cost'},{type:'text',id:'qty'},"
            + "{type:'calculatedField',id:'gross',formula:'NUMBER_OPERATION(<net> * 2)'},"
            + "{type:'calculatedField',id:'net',formula:'NUMBER_OPERATION(<cost> * <qty>)'},"
            + "{type:'calculatedField',id:'label',formula:'STRING_OPERATION(\"Total: \" + <gross>)'},"
            + "{type:'text',id:'note',enableFormula:'BOOLEAN_OPERATION(<qty> > 2)',showFormula:'BOOLEAN_OPERATION(<kind> == \"gift\")'},"
            + "{type:'text',id:'kind'},{type:'text',id:'greeting',defaultValue:'STRING_OPERATION(\"Hi \" + <city>)'},"
            + "{type:'text',id:'city',defaultValue:'Springfield'},{type:'dsCalculatedField',id:'catCount',dataSourceId:2001,"
            + "aggregateFunction:'COUNT',filter:{conditions:[{fieldId:'category',condition:'EQUALS',single:'<kind>'}]}}]}]";
    /**
     * Keyed by control id, or by id plus ".enabled" or ".shown", so one map shows every kind of
     * change.
     */
    private final Map<String, String> reported = new HashMap<String, String>();
    private final SFormValue form = new SFormValue("calc");
    private Activity activity;
    private List<SnappiiButton> controls;

    @Before
    public void setUp() throws Exception {
        Waiting.startBackend();
        activity = DataTestSupport.loadDemoConfig("[]", FORM);
        controls = SnappiiApplication.getConfig().getControlById("calc").getControls();
    }

    private void set(String controlId, String text) {
        SValue value = new SValue(controlId);
        value.setTextValue(text);
        form.addControlValue(value);
    }

    private ControlValueFormulasManager manager() {
        ControlValueFormulasManager manager = new ControlValueFormulasManager(controls, form);
        // The last two listeners are passed as null; these tests do not observe them.
        manager.setListeners((id, value) -> reported.put(id, value), (id, on) -> reported.put(id + ".enabled", "" + on),
                (id, shown) -> reported.put(id + ".shown", "" + shown), null, null);
        return manager;
    }

    @Test
    public void calculatedFieldsAndConditionsFollowTheControlsTheyRead() {
        set("cost", "2.5");
        set("qty", "3");
        set("kind", "gift");
        ControlValueFormulasManager manager = manager();
        // recalculateAll reports results even though setEnabled has not been called;
        // onValueUpdated below reports nothing until it is.
        manager.recalculateAll();
        assertEquals("15", reported.get("gross"));
        assertEquals("Total: 15", reported.get("label"));
        assertEquals("true", reported.get("note.enabled"));
        assertEquals("true", reported.get("note.shown"));

        reported.clear();
        set("qty", "1");
        manager.onValueUpdated(form.getValueByControlId("qty"));
        assertTrue("a disabled manager ignores changes", reported.isEmpty());
        manager.setEnabled(true);
        manager.onValueUpdated(form.getValueByControlId("qty"));
        // With qty 1, net is 2.5 × 1 = 2.5, gross is 5, and label is "Total: 5". Since 1 > 2 is
        // false, note becomes disabled.
        assertEquals("2.5", reported.get("net"));
        assertEquals("Total: 5", reported.get("label"));
        assertEquals("false", reported.get("note.enabled"));
    }

    @Test
    public void defaultsApplyOnlyToControlsWithoutValuesAndReadEachOther() {
        DefaultValueFormulasManager defaults = new DefaultValueFormulasManager(controls, form);
        defaults.setDefaultValueRecalculatedListener((id, value) -> reported.put(id, value));
        defaults.recalculateAll();
        assertEquals("Hi Springfield", reported.get("greeting"));

        reported.clear();
        set("city", "Paris");
        // city now has a value, so getControlsWithoutValues leaves it out. Its default is not
        // reported again, while greeting reads the typed "Paris".
        defaults = new DefaultValueFormulasManager(DefaultValueFormulasManager.getControlsWithoutValues(controls, form.getValues()), form);
        defaults.setDefaultValueRecalculatedListener((id, value) -> reported.put(id, value));
        defaults.recalculateAll();
        assertEquals("Hi Paris", reported.get("greeting"));
        assertFalse(reported.containsKey("city"));
    }

    @Test
    public void aDataSourceFieldAggregatesTheRowsItsFilterSelects() throws Exception {
        ControlValueFormulasManager manager = manager();
        manager.setEnabled(true);
        // The view is built from the control's config entry, not from the form, and fills its text
        // from the backend on refresh.
        final DSCalculatedFieldView view = DSCalculatedFieldView.createView(activity, SnappiiApplication.getConfig().getControlById("catCount"));
        view.refresh();
        // With kind unset, the filter has nothing to match, and the view shows empty text.
        assertEquals("no filter value yet", "", view.getText().toString());
        set("kind", "Cafe");
        manager.onValueUpdated(form.getValueByControlId("kind"));
        assertTrue(reported.containsKey("catCount"));
        view.refresh();
        // The count comes back asynchronously, so the test waits for any text before comparing it
        // to the two demo rows with category "Cafe".
        Waiting.until(() -> view.getText().length() > 0);
        assertEquals("2", view.getText().toString());
    }
}
