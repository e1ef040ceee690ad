package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.transferobjects.LoginValue;
import com.solrafen.snappii.network.transferobjects.SignUpValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a form (or of a list row, or of a table row), one per control, together with the
 * data-source item the form shows or edits. The control id is the form's. The mode says how the
 * form writes to its data source: 1 adds new records (the default), 2 edits the item it holds.
 * The parent control id names the control (a list) whose item this form was opened from.
 */
public class SFormValue extends SValue {

    private static final long serialVersionUID = 1L;

    private ArrayList<SValue> values = new ArrayList<SValue>();
    private DatasourceItem datasourceItem;
    private int mode = 1;
    private String parentControlId;

    public SFormValue(String controlId) {
        super(controlId);
    }

    /**
     * The copy gets copies of the values and shares the data-source item.
     */
    protected void copyTo(SFormValue result) {
        super.copyTo(result);
        result.values = new ArrayList<SValue>();
        for (SValue value : values) {
            result.values.add(value.clone(value.getControlId()));
        }
        result.datasourceItem = datasourceItem;
        result.mode = mode;
        result.parentControlId = parentControlId;
    }

    @Override
    public SFormValue clone(String controlId) {
        SFormValue clone = new SFormValue(controlId);
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    /**
     * The live list of values.
     */
    public List<SValue> getValues() {
        return values;
    }

    /**
     * Replaces the value of the same control, in its place, or appends it. Null is ignored.
     */
    public void addControlValue(SValue value) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            String controlId = values.get(i).getControlId();
            if (controlId != null && controlId.equals(value.getControlId())) {
                values.set(i, value);
                return;
            }
        }
        values.add(value);
    }

    public void addControlValues(List<SValue> newValues) {
        if (newValues != null) {
            for (SValue value : newValues) {
                addControlValue(value);
            }
        }
    }

    /**
     * The value of that control in this form, or null.
     */
    public SValue getValueByControlId(String controlId) {
        return getValueByControlId(controlId, false);
    }

    /**
     * With deep set, forms nested in this one (embedded forms) are searched too, depth first,
     * when this form has no value of that control itself.
     */
    public SValue getValueByControlId(String controlId, boolean deep) {
        if (controlId == null) {
            return null;
        }
        for (SValue value : values) {
            if (controlId.equals(value.getControlId())) {
                return value;
            }
        }
        if (deep) {
            for (SValue value : values) {
                if (value instanceof SFormValue) {
                    SValue result = ((SFormValue) value).getValueByControlId(controlId, true);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /**
     * Email and password from the form's login/sign-up inputs.
     */
    public LoginValue getLoginValue() {
        return new LoginValue(getUserField("email"), getUserField("password"));
    }

    /**
     * Every sign-up field from the form's login/sign-up inputs.
     */
    public SignUpValue getSignUpValue() {
        SignUpValue result = new SignUpValue(getUserField("email"), getUserField("password"));
        result.setUserName(getUserField("userName"));
        result.setCompanyId(getUserField("companyId"));
        result.setCompany(getUserField("company"));
        result.setCompanySize(getUserField("companySize"));
        result.setPhoneNumber(getUserField("phoneNumber"));
        result.setJobTitle(getUserField("jobTitle"));
        result.setMemberId(getUserField("memberId"));
        result.setCustom(getUserField("custom"));
        return result;
    }

    /**
     * The text of the first non-empty value whose control is a login/sign-up input configured for
     * that user field ("email", "password", "userName", ...), or "". Only the password keeps its
     * surrounding spaces.
     */
    private String getUserField(String userField) {
        for (SValue value : values) {
            SnappiiButton control = SnappiiApplication.getConfig().getControlById(value.getControlId());
            if (control instanceof LoginSignUpInput && !value.isEmpty()
                    && userField.equals(((LoginSignUpInput) control).getUserField())) {
                return "password".equals(userField) ? value.toString() : value.toString().trim();
            }
        }
        return "";
    }

    /**
     * A one-line summary: the text of each non-empty value that is not a file, separated by ", ".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (SValue value : values) {
            if (value.isEmpty() || value instanceof SFileValue) {
                continue;
            }
            String text = value.toString();
            if (text.length() == 0) {
                continue;
            }
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(text);
        }
        return result.toString();
    }

    @Override
    protected String getJsonType() {
        return "form";
    }

    /**
     * The value is the array of this form's values in JSON form.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        JSONArray valuesArray = new JSONArray();
        for (SValue value : values) {
            valuesArray.put(value.toJson());
        }
        result.put("value", valuesArray);
        return result;
    }
}
