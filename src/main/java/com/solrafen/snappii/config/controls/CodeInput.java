package com.solrafen.snappii.config.controls;

/**
 * Input filled by scanning a QR code or a bar code. A URL submit sends the code text under the
 * parameter name, and the picture of the code under {@link #getParameterImageName()}.
 */
public class CodeInput extends FormInput implements HasFieldId {

    public enum CodeType {
        QR,
        BAR,
        ALL
    }

    private CodeType codeType = CodeType.ALL;
    private String parameterImageName = "";
    private String fieldId;

    public CodeInput(SnappiiButton base) {
        super(base);
    }

    /**
     * Which codes the scanner reads.
     */
    public CodeType getCodeType() {
        return codeType;
    }

    public void setCodeType(CodeType codeType) {
        this.codeType = codeType;
    }

    public String getParameterImageName() {
        return parameterImageName;
    }

    public void setParameterImageName(String parameterImageName) {
        this.parameterImageName = parameterImageName;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
