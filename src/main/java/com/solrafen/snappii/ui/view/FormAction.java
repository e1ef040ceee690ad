package com.solrafen.snappii.ui.view;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One thing a form does when it is submitted, as configured: log in ("submitLogin"), sign up
 * ("submitSignUp"), email the data as a report ("email"), write it to a data source
 * ("submitByDatasource", possibly as a custom command or one record per table row), or send it
 * to a URL ("serverRequest").
 */
public class FormAction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether a data-source action adds a new record or updates the one the form was opened with.
     */
    public enum SubmissionType {
        NONE(""), ADD("add"), UPDATE("update");

        private final String value;

        SubmissionType(String value) {
            this.value = value;
        }

        /**
         * Case does not matter; null or unknown text gives NONE.
         */
        public static SubmissionType fromValue(String text) {
            for (SubmissionType type : values()) {
                if (type.value.equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    private String actionType = "";
    private int dataSourceId;
    private boolean useCommandMode;
    private String command;
    private boolean multipleAdding;
    private SubmissionType submissionType = SubmissionType.NONE;
    private String url;
    private String methodType = "POST";
    private String parametersFormat;
    private String responseType;
    /**
     * Set while the action waits to be (re)sent.
     */
    private boolean submit;

    /**
     * Reads the action's keys: actionType, dataSourceId, useCommandMode, command, multipleAdding,
     * submissionType, url, methodType, parametersFormat, responseType. Absent keys keep their
     * defaults (no data source, POST, plain parameters).
     */
    public FormAction(JsonObject json) {
        actionType = getString(json, "actionType", actionType);
        JsonElement dataSourceIdEl = json.get("dataSourceId");
        if (dataSourceIdEl != null && !dataSourceIdEl.isJsonNull()) {
            dataSourceId = dataSourceIdEl.getAsInt();
        }
        useCommandMode = getBoolean(json, "useCommandMode");
        command = getString(json, "command", null);
        multipleAdding = getBoolean(json, "multipleAdding");
        submissionType = SubmissionType.fromValue(getString(json, "submissionType", null));
        url = getString(json, "url", null);
        methodType = getString(json, "methodType", methodType).toUpperCase(Locale.US);
        parametersFormat = getString(json, "parametersFormat", null);
        responseType = getString(json, "responseType", null);
    }

    private static String getString(JsonObject json, String key, String defaultValue) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? defaultValue : element.getAsString();
    }

    /**
     * true, "true" or 1.
     */
    private static boolean getBoolean(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return false;
        }
        String text = element.getAsString();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * Removes, in place, every action that repeats an earlier one with the same settings, so a
     * form never runs the same action twice.
     */
    public static void removeDoubleAction(List<FormAction> actions) {
        List<FormAction> seen = new ArrayList<FormAction>();
        Iterator<FormAction> it = actions.iterator();
        while (it.hasNext()) {
            FormAction action = it.next();
            if (seen.contains(action)) {
                it.remove();
            } else {
                seen.add(action);
            }
        }
    }

    public String getActionType() {
        return actionType;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public boolean isUseCommandMode() {
        return useCommandMode;
    }

    public String getCommand() {
        return command;
    }

    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    public SubmissionType getSubmissionType() {
        return submissionType;
    }

    public String getUrl() {
        return url;
    }

    public String getMethodType() {
        return methodType;
    }

    public String getParametersFormat() {
        return parametersFormat;
    }

    public String getResponseType() {
        return responseType;
    }

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    /**
     * Two actions are the same when every configured setting is equal (the submit flag is state,
     * not setting).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FormAction)) {
            return false;
        }
        FormAction other = (FormAction) o;
        return dataSourceId == other.dataSourceId
                && useCommandMode == other.useCommandMode
                && multipleAdding == other.multipleAdding
                && submissionType == other.submissionType
                && equal(actionType, other.actionType)
                && equal(command, other.command)
                && equal(url, other.url)
                && equal(methodType, other.methodType)
                && equal(parametersFormat, other.parametersFormat)
                && equal(responseType, other.responseType);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = actionType == null ? 0 : actionType.hashCode();
        result = 31 * result + dataSourceId;
        result = 31 * result + (url == null ? 0 : url.hashCode());
        result = 31 * result + (command == null ? 0 : command.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return actionType + (dataSourceId != 0 ? " ds=" + dataSourceId : "") + (url != null ? " url=" + url : "");
    }
}
