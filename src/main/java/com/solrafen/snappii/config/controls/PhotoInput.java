/*
 * Holds the settings of a photo input control: a field id and a flag for allowing memos, both set
 * through setters only.
 */
package com.solrafen.snappii.config.controls;

public class PhotoInput extends FormInput implements HasFieldId{


    private boolean isAllowMemos;
	private String fieldId;

	public PhotoInput(SnappiiButton base) {
		super(base);
	}

	public void setFieldId(String id) {
		this.fieldId = id;
	}
	public String getFieldId() {
		return fieldId;
	}
	public boolean isAllowMemos() {
		return isAllowMemos;
	}
	public void setAllowMemos(boolean isAllowMemos) {
		this.isAllowMemos = isAllowMemos;
	}
}
