package com.solrafen.snappii.config.controls;

/**
 * Base of the controls whose values a form submits. A URL submit sends the value under
 * {@link #getParameterName()}.
 */
public class FormInput extends SnappiiButton {

    private String parameterName = "";
    private boolean required;

    public FormInput() {
        super();
    }

    public FormInput(SnappiiButton base) {
        super(base);
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Whether the form must not be submitted while this input is empty.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
