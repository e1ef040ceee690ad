package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Text input bound to a field. Its data type picks the keyboard, or a date/time picker for DATE, TIME and
 * DATETIME. An EMAIL input with "send data copy" set receives a copy of the submitted data.
 */
public class TextInput extends LoginSignUpInput implements HasFieldId {

    private DataType dataType = DataType.TEXT;
    private boolean sendDataCopy;
    private String fieldId;
    private String placeHolder = "";

    public TextInput(SnappiiButton base, JsonObject json) {
        super(base, json);
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isSendDataCopy() {
        return sendDataCopy;
    }

    public void setSendDataCopy(boolean sendDataCopy) {
        this.sendDataCopy = sendDataCopy;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }
}
