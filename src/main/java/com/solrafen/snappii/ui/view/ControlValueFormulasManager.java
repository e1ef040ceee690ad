package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes the formulas of a form's controls from the form's values and reports the results to
 * its listeners: the values of calculated fields, the enable and show formulas of any control, the
 * formula fields of data upload inputs, and, for controls filtered by other controls' values
 * (ServerFilteredControl), that their filter changed.
 * <p>
 * A formula names the controls it reads as &lt;controlId&gt;; each is replaced by a literal of the
 * control's value before FormulasEngine evaluates the text (a number in NUMBER_OPERATION, a quoted
 * string in STRING_OPERATION, a #date# in DATE_OPERATION; in BOOLEAN_OPERATION whatever the value
 * is). A name that is no control of the form is looked up among the fields of the form's data
 * source item and its parents. Controls are computed after the controls they read.
 * <p>
 * recalculateAll, recalculateControls and recalculateControl always run. onValueUpdated, which
 * recomputes the controls that read the changed control, runs only while the manager is enabled.
 * The listeners are expected to store reported values in the form value; until they do, later
 * formulas of the same run read the reported results.
 */
public class ControlValueFormulasManager {
    private static final String TAG = ControlValueFormulasManager.class.getSimpleName();

    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, String value);
    }

    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean isEnabled);
    }

    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean isVisible);
    }

    public interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String elementId, String value);
    }

    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, String value);
    }

    private static final Pattern VARIABLE = Pattern.compile("<([^<>\\s]+)>");
    private static final Pattern OPERATION = Pattern.compile("^\\s*(STRING|NUMBER|DATE|BOOLEAN)_OPERATION\\s*\\(");
    private static final Pattern NUMBER = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)");

    private final Map<String, SnappiiButton> controls;
    /**
     * Control id to the ids of the managed controls whose formulas read it.
     */
    private final Map<String, Set<String>> dependents;
    /**
     * The managed controls, each after the controls it reads.
     */
    private final List<String> order;

    private SFormValue formValue;
    private boolean enabled;

    private OnValueRecalculatedListener valueRecalculatedListener;
    private OnEnableRecalculatedListener enableRecalculatedListener;
    private OnShowRecalculatedListener showRecalculatedListener;
    private OnItemListValueRecalculatedListener itemListValueRecalculatedListener;
    private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;

    /**
     * Results reported during the current run, by control id; null between runs.
     */
    private Map<String, Object> runResults;
    private Set<String> runTargets;

    /**
     * A disabled manager: onValueUpdated does nothing until setEnabled(true).
     */
    public ControlValueFormulasManager(Collection<SnappiiButton> controls, SFormValue formValue) {
        this(controls, formValue, false);
    }

    public ControlValueFormulasManager(Collection<SnappiiButton> controls, SFormValue formValue, boolean enabled) {
        this.controls = new LinkedHashMap<String, SnappiiButton>();
        if (controls != null) {
            for (SnappiiButton control : controls) {
                this.controls.put(control.getControlId(), control);
            }
        }
        this.formValue = formValue;
        this.enabled = enabled;
        this.dependents = new HashMap<String, Set<String>>();
        this.order = new ArrayList<String>();
        buildOrder();
    }

    /**
     * A manager for the same controls and form value, with the prototype's enabled state and no
     * listeners. The dependencies are shared, not computed again.
     */
    public ControlValueFormulasManager(ControlValueFormulasManager prototype) {
        this.controls = prototype.controls;
        this.dependents = prototype.dependents;
        this.order = prototype.order;
        this.formValue = prototype.formValue;
        this.enabled = prototype.enabled;
    }

    private void buildOrder() {
        Map<String, Set<String>> dependencies = new HashMap<String, Set<String>>();
        for (SnappiiButton control : controls.values()) {
            if (isManaged(control)) {
                Set<String> controlDependencies = getDependencies(control);
                dependencies.put(control.getControlId(), controlDependencies);
                for (String dependency : controlDependencies) {
                    if (!dependents.containsKey(dependency)) {
                        dependents.put(dependency, new LinkedHashSet<String>());
                    }
                    dependents.get(dependency).add(control.getControlId());
                }
            }
        }
        Set<String> visited = new HashSet<String>();
        for (String controlId : dependencies.keySet()) {
            visit(controlId, dependencies, visited);
        }
    }

    /**
     * Depth first: a control goes into the order after the managed controls it reads. A cycle is
     * cut where it closes.
     */
    private void visit(String controlId, Map<String, Set<String>> dependencies, Set<String> visited) {
        if (!visited.add(controlId)) {
            return;
        }
        for (String dependency : dependencies.get(controlId)) {
            if (dependencies.containsKey(dependency)) {
                visit(dependency, dependencies, visited);
            }
        }
        order.add(controlId);
    }

    /**
     * Whether the control has something for this manager to compute.
     */
    protected boolean isManaged(SnappiiButton control) {
        return control instanceof DSCalculatedField
                || !getFormulas(control).isEmpty()
                || (control instanceof ServerFilteredControl && !((ServerFilteredControl) control).getFilterVariables().isEmpty());
    }

    /**
     * The formula texts of the control that this manager computes.
     */
    protected List<String> getFormulas(SnappiiButton control) {
        List<String> formulas = new ArrayList<String>();
        if (control instanceof CalculatedField && ((CalculatedField) control).getFormula() != null) {
            formulas.add(((CalculatedField) control).getFormula());
        }
        if (control.getEnableFormula() != null) {
            formulas.add(control.getEnableFormula());
        }
        if (control.getShowFormula() != null) {
            formulas.add(control.getShowFormula());
        }
        if (control instanceof FileUploadInput) {
            for (FileUploadInput.FormulaField formulaField : ((FileUploadInput) control).getFormulaFields()) {
                formulas.add(formulaField.getFormula());
            }
        }
        return formulas;
    }

    /**
     * The ids the control's results depend on: the variables of its formulas and of its filter.
     */
    protected Set<String> getDependencies(SnappiiButton control) {
        Set<String> dependencies = getFormulaVariables(control);
        if (control instanceof ServerFilteredControl) {
            dependencies.addAll(((ServerFilteredControl) control).getFilterVariables());
        }
        dependencies.remove(control.getControlId());
        return dependencies;
    }

    protected Set<String> getFormulaVariables(SnappiiButton control) {
        Set<String> variables = new LinkedHashSet<String>();
        for (String formula : getFormulas(control)) {
            Matcher matcher = VARIABLE.matcher(formula);
            while (matcher.find()) {
                variables.add(matcher.group(1));
            }
        }
        return variables;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public void setValueRecalculatedListener(OnValueRecalculatedListener listener) {
        this.valueRecalculatedListener = listener;
    }

    public void setEnableRecalculatedListener(OnEnableRecalculatedListener listener) {
        this.enableRecalculatedListener = listener;
    }

    public void setShowRecalculatedListener(OnShowRecalculatedListener listener) {
        this.showRecalculatedListener = listener;
    }

    public void setItemListValueRecalculatedListener(OnItemListValueRecalculatedListener listener) {
        this.itemListValueRecalculatedListener = listener;
    }

    public void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener listener) {
        this.defaultValueRecalculatedListener = listener;
    }

    public void setListeners(OnValueRecalculatedListener valueListener, OnEnableRecalculatedListener enableListener,
                             OnShowRecalculatedListener showListener, OnItemListValueRecalculatedListener itemListValueListener,
                             OnDefaultValueRecalculatedListener defaultValueListener) {
        setValueRecalculatedListener(valueListener);
        setEnableRecalculatedListener(enableListener);
        setShowRecalculatedListener(showListener);
        setItemListValueRecalculatedListener(itemListValueListener);
        setDefaultValueRecalculatedListener(defaultValueListener);
    }

    public void recalculateAll() {
        run(order);
    }

    public void recalculateControls(Collection<String> controlIds) {
        run(controlIds);
    }

    public void recalculateControl(String controlId) {
        run(Collections.singleton(controlId));
    }

    /**
     * Recomputes, while enabled, every control that reads the changed control, directly or
     * through other formulas.
     */
    public void onValueUpdated(SValue value) {
        if (!enabled || value == null || value.getControlId() == null) {
            return;
        }
        Set<String> affected = new LinkedHashSet<String>();
        collectDependents(value.getControlId(), affected);
        if (!affected.isEmpty()) {
            run(affected);
        }
    }

    private void collectDependents(String controlId, Set<String> affected) {
        Set<String> direct = dependents.get(controlId);
        if (direct != null) {
            for (String dependent : direct) {
                if (affected.add(dependent)) {
                    collectDependents(dependent, affected);
                }
            }
        }
    }

    /**
     * Computes the targets in dependency order. Targets added while a run is going on (a
     * listener reporting back through onValueUpdated) join that run.
     */
    private void run(Collection<String> targets) {
        if (runTargets != null) {
            runTargets.addAll(targets);
            return;
        }
        runTargets = new HashSet<String>(targets);
        runResults = new HashMap<String, Object>();
        try {
            for (String controlId : order) {
                if (runTargets.contains(controlId)) {
                    recalculate(controls.get(controlId));
                }
            }
        } finally {
            runTargets = null;
            runResults = null;
        }
    }

    /**
     * Fills the control's filter values from the values of the controls (or item fields) that its
     * filter variables name.
     */
    public void assignReplaceValuesToFilter(ServerFilteredControl control) {
        HashMap<String, SValue> filterValues = new HashMap<String, SValue>();
        for (String variable : control.getFilterVariables()) {
            SValue value = findValue(variable);
            if (value != null) {
                filterValues.put(variable, value);
            }
        }
        control.setFilterValues(filterValues);
    }

    /**
     * Computes and reports everything this manager computes for the control.
     */
    protected void recalculate(SnappiiButton control) {
        String controlId = control.getControlId();
        if (control instanceof DSCalculatedField) {
            assignReplaceValuesToFilter((ServerFilteredControl) control);
            reportValue(controlId, getCurrentText(controlId));
        } else if (control instanceof CalculatedField && ((CalculatedField) control).getFormula() != null) {
            Object result = evaluate(((CalculatedField) control).getFormula());
            if (result != null) {
                runResults.put(controlId, result);
            }
            reportValue(controlId, format(result, control));
        } else if (control instanceof ServerFilteredControl && !((ServerFilteredControl) control).getFilterVariables().isEmpty()) {
            assignReplaceValuesToFilter((ServerFilteredControl) control);
            reportValue(controlId, getCurrentText(controlId));
        }
        if (control.getEnableFormula() != null) {
            Boolean isEnabled = asBoolean(evaluate(control.getEnableFormula()));
            if (isEnabled != null && enableRecalculatedListener != null) {
                enableRecalculatedListener.enableRecalculated(controlId, isEnabled);
            }
        }
        if (control.getShowFormula() != null) {
            Boolean isVisible = asBoolean(evaluate(control.getShowFormula()));
            if (isVisible != null && showRecalculatedListener != null) {
                showRecalculatedListener.showRecalculated(controlId, isVisible);
            }
        }
        if (control instanceof FileUploadInput) {
            for (FileUploadInput.FormulaField formulaField : ((FileUploadInput) control).getFormulaFields()) {
                String value = format(evaluate(formulaField.getFormula()), control);
                if (itemListValueRecalculatedListener != null) {
                    itemListValueRecalculatedListener.itemListValueRecalculated(controlId, formulaField.getId(), value);
                }
            }
        }
    }

    private void reportValue(String controlId, String value) {
        if (valueRecalculatedListener != null) {
            valueRecalculatedListener.valueRecalculated(controlId, value);
        }
    }

    protected void reportDefaultValue(String controlId, Object result, SnappiiButton control) {
        if (result != null) {
            runResults.put(controlId, result);
        }
        if (defaultValueRecalculatedListener != null) {
            defaultValueRecalculatedListener.defaultValueRecalculated(controlId, format(result, control));
        }
    }

    /**
     * The result of a formula, or of a plain text whose &lt;variables&gt; are replaced by the texts
     * of their values. A formula that cannot be computed gives null.
     */
    protected Object evaluate(String formula) {
        Matcher operation = OPERATION.matcher(formula);
        String kind = operation.find() ? operation.group(1) : null;
        Matcher matcher = VARIABLE.matcher(formula);
        StringBuffer text = new StringBuffer();
        try {
            while (matcher.find()) {
                matcher.appendReplacement(text, Matcher.quoteReplacement(toLiteral(kind, findResult(matcher.group(1)))));
            }
            matcher.appendTail(text);
            return kind == null ? text.toString() : FormulasEngine.getExpressionResult(text.toString());
        } catch (Exception e) {
            Log.w(TAG, "Cannot compute " + formula + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A result of this run, else the value in the form, else the field of the form's item (or of
     * its parents). Null when none has it.
     */
    private Object findResult(String name) {
        if (runResults != null && runResults.containsKey(name)) {
            return runResults.get(name);
        }
        return findValue(name);
    }

    private SValue findValue(String name) {
        if (formValue == null) {
            return null;
        }
        SValue value = formValue.getValueByControlId(name);
        if (value == null) {
            DatasourceItem item = formValue.getDatasourceItem();
            while (value == null && item != null) {
                value = item.getValues().get(name);
                item = item.getParentItem();
            }
        }
        return value;
    }

    private String getCurrentText(String controlId) {
        SValue value = formValue != null ? formValue.getValueByControlId(controlId) : null;
        return value != null && value.getTextValue() != null ? value.getTextValue() : "";
    }

    /**
     * The formula literal of a value: kind is the formula's operation, or null for plain text.
     */
    private static String toLiteral(String kind, Object value) {
        if (kind == null) {
            return asText(value);
        } else if ("NUMBER".equals(kind)) {
            return numberLiteral(asNumber(value));
        } else if ("STRING".equals(kind)) {
            return FormulasEngine.quote(asText(value));
        } else if ("DATE".equals(kind)) {
            Date date = asDate(value);
            if (date == null) {
                throw new IllegalArgumentException("No date in " + asText(value));
            }
            return "#" + FormulasEngine.formatDate(date) + "#";
        }
        if (value instanceof Boolean) {
            return value.toString();
        } else if (value instanceof SBooleanValue) {
            return String.valueOf(((SBooleanValue) value).asBoolean());
        } else if (value instanceof Double) {
            return numberLiteral((Double) value);
        } else if (value instanceof Date || (value instanceof SCalendarValue && ((SCalendarValue) value).getCalendar() != null)) {
            return "#" + FormulasEngine.formatDate(asDate(value)) + "#";
        }
        String text = asText(value).trim();
        if (NUMBER.matcher(text).matches()) {
            return numberLiteral(Double.parseDouble(text));
        } else if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return text.toLowerCase();
        }
        return FormulasEngine.quote(asText(value));
    }

    private static String numberLiteral(double number) {
        String text = FormulasEngine.formatNumber(Math.abs(number));
        return number < 0 ? "(-" + text + ")" : text;
    }

    private static String asText(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof SValue) {
            String text = ((SValue) value).getTextValue();
            return text != null ? text : "";
        } else if (value instanceof Double) {
            return FormulasEngine.formatNumber((Double) value);
        } else if (value instanceof Date) {
            return Utils.formatDateToLocalStringForFormulas((Date) value, DataType.DATETIME);
        }
        return value.toString();
    }

    /**
     * The number a value holds; currency signs and digit grouping are ignored, and a value
     * without a number counts as 0.
     */
    private static double asNumber(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        Matcher matcher = NUMBER.matcher(asText(value).replace(",", ""));
        return matcher.find() ? Double.parseDouble(matcher.group()) : 0;
    }

    private static Date asDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        } else if (value instanceof SCalendarValue && ((SCalendarValue) value).getCalendar() != null) {
            return ((SCalendarValue) value).getCalendar().getTime();
        }
        String text = asText(value);
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Date date = FormulasEngine.parseDate(text);
        for (String type : new String[]{"datetime", "date", "time"}) {
            if (date == null) {
                date = Utils.localStringToDate(text, type);
            }
        }
        return date;
    }

    private static Boolean asBoolean(Object result) {
        if (result instanceof Boolean) {
            return (Boolean) result;
        } else if (result instanceof String && ("true".equalsIgnoreCase((String) result) || "false".equalsIgnoreCase((String) result))) {
            return Boolean.parseBoolean((String) result);
        }
        return null;
    }

    /**
     * The text a result is reported as; a date is written in the device format of the control's
     * data type, and a result that could not be computed is "".
     */
    private static String format(Object result, SnappiiButton control) {
        if (result == null) {
            return "";
        } else if (result instanceof Date) {
            DataType type = DataType.DATETIME;
            if (control instanceof CalculatedField) {
                type = ((CalculatedField) control).getDataType();
            } else if (control instanceof TextInput) {
                type = ((TextInput) control).getDataType();
            }
            return Utils.formatDateToLocalStringForFormulas((Date) result, type);
        }
        return FormulasEngine.formatResult(result);
    }
}
