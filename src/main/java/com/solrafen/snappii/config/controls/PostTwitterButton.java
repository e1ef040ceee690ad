/*
 * A button control carrying post text and the id of a text field. Both start empty and pass
 * through the copy constructor.
 */
package com.solrafen.snappii.config.controls;

public class PostTwitterButton extends SnappiiButton {
    private String textFieldId = "";
    private String postText = "";

    public PostTwitterButton(SnappiiButton base) {
        super(base);
    }

    /**
     * The cast picks the SnappiiButton constructor for the base settings; the two fields of this
     * class are then copied after it.
     */
    public PostTwitterButton(final PostTwitterButton control) {
        this((SnappiiButton)control);
        this.textFieldId = control.textFieldId;
        this.postText = control.postText;
    }

	public String getPostText() {
		return postText;
	}

	public void setPostText(final String text) {
		this.postText  = text;
	}

	public String getTextFieldId() {
		return textFieldId;
	}

	public void setTextFieldId(final String textId) {
		this.textFieldId = textId;
	}


	
}
