package com.solrafen.snappii.config.controls;

/**
 * Search tab: searches the web (restricted to the website URL when one is set) or local businesses.
 * The switches are the config's "Yes"/"No" strings; no getter returns null.
 */
public class SearchButton extends SnappiiButton {

    private String searchType = "web";
    private String showOnlineSwitch = "Yes";
    private String showSearchBar = "Yes";
    private String forceResultMatch = "";
    private String websiteUrl = "";

    public SearchButton(SnappiiButton base) {
        super(base);
    }

    /**
     * "business" for a local business search; anything else searches the web.
     */
    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getShowOnlineSwitch() {
        return showOnlineSwitch;
    }

    public void setShowOnlineSwitch(String showOnlineSwitch) {
        this.showOnlineSwitch = showOnlineSwitch;
    }

    public String getShowSearchBar() {
        return showSearchBar;
    }

    public void setShowSearchBar(String showSearchBar) {
        this.showSearchBar = showSearchBar;
    }

    /**
     * Text the search starts with, or "".
     */
    public String getForceResultMatch() {
        return forceResultMatch;
    }

    public void setForceResultMatch(String forceResultMatch) {
        this.forceResultMatch = forceResultMatch;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }
}
