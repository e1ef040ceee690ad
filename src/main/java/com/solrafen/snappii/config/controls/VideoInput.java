package com.solrafen.snappii.config.controls;

/**
 * Form input for recording video into fieldId, with an optional separate field for its thumbnail.
 */
public class VideoInput extends FormInput implements HasFieldId { 
       
    /**
     * Null until setFieldId is called, and getFieldId returns it as is.
     */
    private String fieldId;
    
    /**
     * Defaults to MEDIUM when no quality is set.
     */
    private RecordQuality recordQuality = RecordQuality.MEDIUM;
    
    /**
     * Stays 0 unless set; the unit is whatever the recorder using it expects.
     */
    private int maxDuration;
    
    private String thumbnailFieldId;
      
    public VideoInput() {
    }
    
    public VideoInput(SnappiiButton button) {
        super(button);
    }

    /**
     * Returns the fieldId
     * @return  fieldId      
     * @see HasFieldId
     */
    @Override
	public String getFieldId() {
    	return fieldId;
	}
    
    /**
     * Sets the fieldId
     * @param fieldId The fieldId to set      
     */
    public void setFieldId(String fieldId) {
    	this.fieldId = fieldId;
    }
    
    /**
     * Returns record quality
     * @return the record quality
     */
    public RecordQuality getRecordQuality() {
        return recordQuality;
    }
    
    /**
     * Sets the value for record quality
     * @param recordQuality the record quality
     */
    public void setRecordQuality(RecordQuality recordQuality) {
        this.recordQuality = recordQuality;
    }
    
    /**
     * Returns value for maximum video duration
     */
    public int getMaxDuration() {
        return maxDuration;
    }
    
    /**
     * Sets value for maximum video duration
     */ 
    public void setMaxDuration(int maxDuration){        
        this.maxDuration = maxDuration;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }

    public void setThumbnailFieldId(String thumbnailFieldId) {
        this.thumbnailFieldId = thumbnailFieldId;
    }
}
