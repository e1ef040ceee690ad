package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ControlTheme;

/**
 * A button of the app's own screens (search, location picker, powered-by tab) drawn in the
 * configured app's button theme, so it matches the configured controls. Without a loaded config
 * it keeps the platform look.
 */
public class SystemButton extends Button {

    public SystemButton(Context context) {
        super(context);
        applyButtonTheme();
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyButtonTheme();
    }

    public SystemButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyButtonTheme();
    }

    private void applyButtonTheme() {
        Config config = SnappiiApplication.getConfig();
        ControlTheme theme = config != null ? config.getButtonTheme() : null;
        if (theme == null || isInEditMode()) {
            return;
        }
        if (theme.getTextColor() != null) {
            setTextColor(theme.getTextColor().toColor());
        }
        Drawable background = getBackground();
        if (background != null && theme.getBackgroundColor() != null && !theme.getTranslucent()) {
            // Tints the platform button shape instead of replacing it, so pressed and focused
            // states still show.
            background.mutate().setColorFilter(theme.getBackgroundColor().toColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
