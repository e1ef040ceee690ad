package com.solrafen.snappii.config.controls;

/**
 * List of data-source items whose rows the user checks (one, or several in MULTIPLE mode) as a form input.
 * On submit each checked row is added to the submit data source as a child of the submitted record.
 */
public class TableSelectionControl extends AdvancedControl {

    public enum InputMode {
        SINGLE,
        MULTIPLE
    }

    private InputMode inputMode = InputMode.SINGLE;
    private boolean rightCheckBox;
    private int submitDataSourceId;

    public TableSelectionControl(SnappiiButton base) {
        super(base);
    }

    public InputMode getInputMode() {
        return inputMode;
    }

    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    /**
     * Whether the check box sits at the right end of the row instead of the left.
     */
    public boolean isRightCheckBox() {
        return rightCheckBox;
    }

    public void setRightCheckBox(boolean rightCheckBox) {
        this.rightCheckBox = rightCheckBox;
    }

    public int getSubmitDataSourceId() {
        return submitDataSourceId;
    }

    public void setSubmitDataSourceId(int submitDataSourceId) {
        this.submitDataSourceId = submitDataSourceId;
    }
}
