package com.solrafen.snappii.ui.view;

import android.content.Intent;

/**
 * An activity started for a result, as the application keeps it: the request code the application
 * gave it (the action id) and, once the activity has answered, its result code and data. A
 * bundle counts as ready when its result code is set.
 */
public class SBundle {

    private int actionId;
    private Integer resultCode;
    private Intent data;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Null until the started activity has answered.
     */
    public Integer getResultCode() {
        return resultCode;
    }

    /**
     * Records the answer of the started activity.
     */
    public void setResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public Intent getData() {
        return data;
    }
}
