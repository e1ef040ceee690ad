/*
 * A button control that stores the text to post and the id of a field that can supply it. Both
 * default to empty strings and are copied by the copy constructor.
 */
package com.solrafen.snappii.config.controls;

public class PostFacebookButton extends SnappiiButton {

    private String textFieldId = "";
    private String postText = "";
    
    public PostFacebookButton(final SnappiiButton base) {
        super(base);
    }
    
    /**
     * Only the control id is set here; every other base setting keeps the defaults of
     * SnappiiButton's no-argument constructor.
     */
    public PostFacebookButton(final String controlId) {
        setControlId(controlId);
    }
    
	/**
	 * The base SnappiiButton settings are copied by the constructor taking a SnappiiButton; the
	 * two post fields are then copied by hand.
	 */
	public PostFacebookButton(final PostFacebookButton copy) {
	    this((SnappiiButton)copy);
	    this.textFieldId = copy.textFieldId;
	    this.postText = copy.postText;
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
	
	public void setTextFieldId( final String textId) {
		this.textFieldId = textId;
	}
	
}
