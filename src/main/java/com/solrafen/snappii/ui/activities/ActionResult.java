package com.solrafen.snappii.ui.activities;

/**
 * The outcome of one form action: whether it succeeded, the text it produced (a server's answer,
 * an error message, a success message) and, for a server request, how that answer is to be shown.
 * A new result is a failure until set otherwise.
 */
public class ActionResult {

    private boolean success = false;
    private String result;
    private String responseType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + ", result=" + result + "}";
    }
}
