/*
 * A button control holding a tab id, a tab type, a URL and the id of a field that can hold the
 * URL. All are strings that start empty and pass through the copy constructor.
 */
package com.solrafen.snappii.config.controls;

public class RSSReaderButton extends SnappiiButton {

    private String tabId = "";
	private String tabType = "";
    private String url = "";
    private String urlFieldId = "";
    
    public RSSReaderButton(SnappiiButton base) {
        super(base);
    }
    
    /**
     * Only the control id is set; the four fields stay as empty strings.
     */
    public RSSReaderButton(final String controlId) {
        setControlId(controlId);
    }
    
	/**
	 * Base settings come from the SnappiiButton constructor, and then all four fields of this
	 * class are copied.
	 */
	public RSSReaderButton(final RSSReaderButton copy) {
	    this((SnappiiButton)copy);
	    this.tabId = copy.tabId;
	    this.tabType = copy.tabType;
	    this.url = copy.url;
	    this.urlFieldId = copy.urlFieldId;
    }

	public void setTabId( String tabId ) {
		this.tabId = tabId;
	}
	
	public String getTabId() {
		return tabId;
	}
	
	public void setTabType( String tabType) {
		this.tabType = tabType;
	}
	
	public String getTabType() {
		return tabType;
	}
	
	public void setUrl( String url ) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrlFieldId( String urlFieldId ) {
		this.urlFieldId = urlFieldId;
	}
	
	public String getUrlFieldId() {
		return urlFieldId;
	}
}
