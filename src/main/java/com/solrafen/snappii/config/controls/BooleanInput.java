package com.solrafen.snappii.config.controls;

/**
 * Yes/No input: a toggle showing the yes or no label (DEFAULT), or a check box showing the yes or no
 * image (CHECKBOX). The value is the yes or the no value.
 */
public class BooleanInput extends FormInput implements HasFieldId {

    public enum BooleanInputType {
        DEFAULT,
        CHECKBOX
    }

    private BooleanInputType type = BooleanInputType.DEFAULT;
    private String yesLabel = "Yes";
    private String noLabel = "No";
    private String yesImage = "";
    private String noImage = "";
    private String yesValue = "Yes";
    private String noValue = "No";
    private String fieldId;

    public BooleanInput(SnappiiButton base) {
        super(base);
    }

    public BooleanInputType getType() {
        return type;
    }

    public void setType(BooleanInputType type) {
        this.type = type;
    }

    public String getYesLabel() {
        return yesLabel;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    public String getNoLabel() {
        return noLabel;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
    }

    /**
     * URL of the checked image of a CHECKBOX input.
     */
    public String getYesImage() {
        return yesImage;
    }

    public void setYesImage(String yesImage) {
        this.yesImage = yesImage;
    }

    /**
     * URL of the unchecked image of a CHECKBOX input.
     */
    public String getNoImage() {
        return noImage;
    }

    public void setNoImage(String noImage) {
        this.noImage = noImage;
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
