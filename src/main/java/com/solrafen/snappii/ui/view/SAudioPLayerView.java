/*
 * Shows an audio player for one form control: it inflates a layout with a play/pause toggle, a
 * stop button, a seek bar and a time label, then hides and tints them from the AudioPlayer config.
 * setValue chooses one of three paths: it disables the controls, it loads a new path through
 * prepareAudio, or it only re-enables when the path matches bufferedPath. When asynchronous
 * preparation succeeds, the controls are enabled and the seek bar range is set in whole seconds.
 * While playing, the view holds audio focus and a self-rescheduling ElapsedTimeUpdater on
 * updateHandler refreshes the time every second. Pause, stop, completion and detaching give the
 * focus back, and system focus changes call back into play and pause.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;

import java.io.IOException;

public class SAudioPLayerView extends FrameLayout implements SView<SAudioValue> {
    private static final String TAG = SAudioPLayerView.class.getSimpleName();
    private String controlId;
    private SnappiiFrame frame;
    private ImageButton stopButton;
    private ToggleButton playPauseButton;
    private SeekBar seekBar;
    private TextView timeView;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private Handler updateHandler;
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Path of the source the player holds prepared, "" while it holds none. setValue compares
     * against it so the same file is not loaded again.
     */
    private String bufferedPath = "";
    /**
     * Flipped by tapping the time label; updateTime reads it to show either elapsed or remaining
     * seconds.
     */
    private CountDownType countDownType = CountDownType.ELAPSED_TIME;
    /**
     * One listener instance is used for every focus request and abandon, so each abandon matches
     * the earlier request.
     */
    private AudioFocusChangeListener focusChangeListener = new AudioFocusChangeListener();
    private AudioPlayer control;
    private SAudioValue value;

    public SAudioPLayerView(Context context, AudioPlayer audioPlayer) {
        super(context);
        this.control = audioPlayer;
        LayoutInflater.from(context).inflate(R.layout.audio_player, this);
        playPauseButton = (ToggleButton) findViewById(R.id.play_pause_button);
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        timeView = (TextView) findViewById(R.id.time_view);
        // customizeView reads control, so control must be assigned above.
        customizeView();

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides by the player's real state rather than the toggle's checked state; play
                // and pause then sync the toggle through updatePlayPauseButton.
                if (!mediaPlayer.isPlaying()) {
                    play();
                } else {
                    pause();
                }
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While paused the label keeps its old text until the next play or tick, because
                // updateTime runs here only during playback.
                countDownType = countDownType == CountDownType.ELAPSED_TIME ? CountDownType.REMAINING_TIME
                                                                            : CountDownType.ELAPSED_TIME;
                if (mediaPlayer.isPlaying()) {
                    updateTime();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in seconds (onPrepared sets the max to the duration in seconds), so
                // it is scaled to milliseconds; a thumb released at 75 seeks to 75000 ms. Seeking
                // happens only on release, not during the drag.
                mediaPlayer.seekTo(seekBar.getProgress() * 1000);
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the track the player is rewound, the total length is shown again
                // and focus is released.
                reset();
            }
        });

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        updateHandler = new Handler();

        // The controls stay off until setValue supplies an enabled, non-empty value whose source
        // prepares.
        disable();
    }

    /**
     * The control id must be set before any setValue, because setValue clones the incoming value
     * under that id.
     */
    public static SAudioPLayerView createView(Context context, AudioPlayer audioPlayer) {
        SAudioPLayerView result = new SAudioPLayerView(context, audioPlayer);
        result.setControlId(audioPlayer.getControlId());
        result.setFrame(audioPlayer.getFrame());
        return result;
    }

    private void customizeView() {
        if (!control.isShowStopButton()) {
            stopButton.setVisibility(GONE);
        }

        if (!control.isShowSeekBar()) {
            seekBar.setVisibility(GONE);
        }

        if (!control.isShowElapsedTime()) {
            timeView.setVisibility(GONE);
        }

        // A control without its own color theme falls back to the app-wide button theme.
        ControlTheme playerTheme = (control.getColorTheme() == null) ? SnappiiApplication.getConfig().getButtonTheme()
                                                                     : control.getColorTheme();
        int foregroundColor = playerTheme.getTextColor().toColor();
        setBackgroundColor(playerTheme.getTranslucent() ? Color.TRANSPARENT
                                                        : playerTheme.getBackgroundColor().toColor());
        timeView.setTextColor(foregroundColor);
        // MULTIPLY tints the button backgrounds and the seek bar track with the theme's text
        // color.
        PorterDuffColorFilter foregroundFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        stopButton.getBackground().setColorFilter(foregroundFilter);
        playPauseButton.getBackground().setColorFilter(foregroundFilter);
        seekBar.getProgressDrawable().setColorFilter(foregroundFilter);
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SAudioValue getValue() {
        return value;
    }

    @Override
    public void setValue(SAudioValue value) {
        // A null value becomes an empty one; otherwise a clone bound to this control's id is
        // stored.
        this.value = (value == null) ? SAudioValue.createEmpty() : value.clone(getControlId());
        // An empty or disabled value turns the controls off, which also pauses playback. A new
        // path triggers a fresh load. The same path only re-enables, so calling setValue twice
        // with one file keeps the loaded source and the position.
        if (this.value.isEmpty() || !this.value.isEnabled()) {
            disable();
        } else if (!bufferedPath.equals(this.value.getPath())) {
            prepareAudio();
        } else {
            enable();
        }
        // The listener is told in every branch, even while a new source is still preparing.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String id) {
        this.controlId = id;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases focus, stops the ticker and pauses the player, which stays prepared for a re-attached view (a form page shown again).
        audioManager.abandonAudioFocus(focusChangeListener);
        updateHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer.isPlaying()) {
            pause();
        }
    }

    private void prepareAudio() {
        // The controls stay off until the new source is prepared.
        disable();
        try {
            // The player may still hold a previous source, and setDataSource needs the idle state
            // that reset gives. The reset player holds no prepared source any more.
            mediaPlayer.reset();
            bufferedPath = "";
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(value.getPath());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The duration is cut to whole seconds: 185400 ms gives 185, shown as 03:05
                    // and used as the seek bar max.
                    enable();
                    bufferedPath = value.getPath();
                    int duration = mp.getDuration();
                    // -1 means the duration is unknown (e.g. live streams)
                    if (duration != -1) {
                        duration /= 1000;
                        showTime(duration);
                        seekBar.setMax(duration);
                        seekBar.setProgress(0);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Resetting to idle and clearing bufferedPath makes a later setValue with the
                    // same path prepare again; returning true marks the error handled, so the
                    // completion listener is not called.
                    mp.reset();
                    bufferedPath = "";
                    disable();
                    return true;
                }
            });
            // Returns at once; onPrepared or onError fires later.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Only logged; the controls stay disabled.
            Log.e(TAG, "On prepare playback", e);
        }
    }

    private void disable() {
        setEnabled(false);
        playPauseButton.setEnabled(false);
        // Only the buttons are dimmed; the seek bar is just disabled.
        playPauseButton.setAlpha(.27450982f);
        stopButton.setEnabled(false);
        stopButton.setAlpha(.27450982f);
        seekBar.setEnabled(false);
        // A playing track is paused as its controls go off.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pause();
        }
    }

    private void enable() {
        setEnabled(true);
        playPauseButton.setEnabled(true);
        playPauseButton.setAlpha(1f);
        stopButton.setEnabled(true);
        stopButton.setAlpha(1f);
        seekBar.setEnabled(true);
    }

    /**
     * Pending ticks are dropped before reset so the updater cannot overwrite the label that reset
     * sets.
     */
    private void stop() {
        mediaPlayer.pause();
        updateHandler.removeCallbacksAndMessages(null);
        reset();
    }

    /**
     * Shared by stop and track completion; it shows the total length rather than 00:00. For an
     * unknown duration of -1, the integer division gives 0, so 00:00 appears.
     */
    private void reset() {
        audioManager.abandonAudioFocus(focusChangeListener);
        mediaPlayer.seekTo(0);
        showTime(mediaPlayer.getDuration() / 1000);
        seekBar.setProgress(0);
        updatePlayPauseButton();
    }

    /**
     * Leaves the ticker posted; ElapsedTimeUpdater stops on its own at the next tick once
     * isPlaying is false.
     */
    private void pause() {
        mediaPlayer.pause();
        audioManager.abandonAudioFocus(focusChangeListener);
        updatePlayPauseButton();
    }

    /**
     * Focus is requested before start. The first tick comes a second later, so updateTime
     * refreshes the label and the seek bar at once.
     */
    private void play() {
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                                       AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        updatePlayPauseButton();
        updateTime();
    }

    /**
     * Example: at position 65300 ms of 185400, elapsed is 65 (01:05) and remaining is 120100 /
     * 1000 = 120 (02:00). The seek bar always shows elapsed seconds.
     */
    private void updateTime() {
        int elapsedTimeInSeconds = mediaPlayer.getCurrentPosition() / 1000;
        int remainingTimeInSeconds = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
        seekBar.setProgress(elapsedTimeInSeconds);
        if (countDownType == CountDownType.ELAPSED_TIME) {
            showTime(elapsedTimeInSeconds);
        } else {
            showTime(remainingTimeInSeconds);
        }
    }

    private void updatePlayPauseButton() {
        playPauseButton.setChecked(mediaPlayer.isPlaying());
    }

    /**
     * Minutes are not wrapped into hours (3725 s shows as 62:05), and a negative time shows --:--.
     */
    private void showTime(int timeInSeconds) {
        if (timeInSeconds >= 0) {
            timeView.setText(String.format("%02d:%02d", timeInSeconds / 60, timeInSeconds % 60));
        } else {
            timeView.setText("--:--");
        }
    }

    private enum CountDownType {
        ELAPSED_TIME, REMAINING_TIME
    }

    /**
     * Reschedules itself every second only while the player is playing, so the chain ends on pause
     * or completion without explicit removal.
     */
    private class ElapsedTimeUpdater implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                updateTime();
                updateHandler.postDelayed(this, 1000);
            }
        }
    }

    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus calls play, which starts playback and requests focus again. Both
            // kinds of loss pause. A can-duck loss is ignored, so playback goes on unchanged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    play();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    }
}
