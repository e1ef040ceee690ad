package com.solrafen.snappii.config.controls;

/**
 * Player for an audio file: its URL, or the URL held in a field of the shown data-source item, with
 * optional stop button, seek bar and elapsed time.
 */
public class AudioPlayer extends SnappiiButton implements HasFieldId {

    private String url = "";
    private String urlFieldId;
    private boolean showStopButton = true;
    private boolean showSeekBar = true;
    private boolean showElapsedTime = true;

    public AudioPlayer(SnappiiButton base) {
        super(base);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The field holding the audio URL, or null when the player plays {@link #getUrl()}.
     */
    @Override
    public String getFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldId(String urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public boolean isShowStopButton() {
        return showStopButton;
    }

    public void setShowStopButton(boolean showStopButton) {
        this.showStopButton = showStopButton;
    }

    public boolean isShowSeekBar() {
        return showSeekBar;
    }

    public void setShowSeekBar(boolean showSeekBar) {
        this.showSeekBar = showSeekBar;
    }

    public boolean isShowElapsedTime() {
        return showElapsedTime;
    }

    public void setShowElapsedTime(boolean showElapsedTime) {
        this.showElapsedTime = showElapsedTime;
    }
}
