package com.solrafen.snappii.config.controls;

import android.util.Log;

public class VideoButton extends SnappiiButton implements HasFieldId {
    private static final String TAG = VideoButton.class.getName();

	private String youTubeEmbedCode = "";
    private String urlFieldId = ""; // field id holding the video url

    private String urlFieldValue = null; // for using as parameter from dialog viewer 
    
    public VideoButton(String controlId) {
    	setControlId(controlId);
    }
    
    public VideoButton(SnappiiButton button) {
    	super(button);
    }
    
    public VideoButton(VideoButton btn) {
    	this((SnappiiButton)btn);
    	
        this.youTubeEmbedCode = btn.getYouTubeEmbedCode();
    	this.urlFieldId = btn.getUrlFieldId();
    	// Copied from the field, since only a setter is public for this value.
    	this.urlFieldValue = btn.urlFieldValue;
        
    }
    
    public void setYouTubeEmbedCode(String youTubeEmbedCode) {
        this.youTubeEmbedCode = youTubeEmbedCode;
    }
    
    public String getYouTubeEmbedCode() {
        return youTubeEmbedCode;
    }
    
    /**
     * Get youTube Id.
     * @return  ID of the YouTube video
     */
    public String getYoutubeId() {
        // urlFieldValue wins over the embed code; null comes back only when both are null.
        String youtubeId = null;
        
        if(urlFieldValue != null){
        	// Like the embed branch, a value without an id after "v=" yields an empty id.
        	String[] parts = urlFieldValue.split("v=");
        	String idAndParams = parts.length > 1 ? parts[1] : "";
        	if(idAndParams.indexOf("&") != -1) {
        		// For "watch?v=abc&feature=x" the part after "v=" is "abc&feature=x", and the id
        		// is "abc".
        		youtubeId = idAndParams.split("&")[0];
        	} else {
        		youtubeId = idAndParams;
        	}
        } else 
        if(youTubeEmbedCode != null) {
        	youtubeId = "";
        	try{
        	// For an embed code ".../v/abc&hl=en" this gives "abc".
        	String idAndParams = youTubeEmbedCode.split("v/")[1];
        	youtubeId = idAndParams.split("&")[0];
        	} catch(Exception e) {
        		// malformed embed code leaves the id empty
        	}
        }
        
        return youtubeId;
    }
    
    /**
     * Set the urlFieldId
     */
    public void setUrlFieldId(String urlFieldId) {
    	this.urlFieldId = urlFieldId;
    }
    
    /**
     * Get the urlFieldId.
     */
    public String getUrlFieldId() {
    	return urlFieldId;
    }
    
    /**
     * Set the urlFieldValue  -- for using as parameter to form view
     */
    public void setUrlFieldValue(String urlValue) {
    	this.urlFieldValue = urlValue;
    }

	@Override
	public String getFieldId() {
		// Same value as getUrlFieldId, exposed through HasFieldId.
		return urlFieldId;
	}
	
	/**
	 * Extract Video ID from  youtube url
	 */
    public static String getVideoIdFromUrl(String url) {
        String id = null;
        try {
            // url - http://m.youtube.com/watch?v=bfjIJo9OdIM 
        	// or - http://m.youtube.com/watch?v=bfjIJo9OdIM&feature=autoshare
            int vindex = url.indexOf("v=");
            if (vindex < 0) {
                // A link without "v=" (a short or embed link) has no id here.
                return null;
            }
            // Search starts at the "v=" match so an "&" earlier in the url is skipped.
            int ampIndex = url.indexOf("&", vindex);
            if (ampIndex < 0) {
                id = url.substring(vindex + 2);
            } else {
                id = url.substring(vindex + 2, ampIndex);
            }
      } catch (Exception e) {
          // A null url ends up here, logged, and null is returned.
          Log.e(TAG, e.toString());
      }
      return id;
    }
}
