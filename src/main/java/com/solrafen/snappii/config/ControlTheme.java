package com.solrafen.snappii.config;

import com.google.gson.JsonObject;

/**
 * Colour theme of a control: text colour, background colour, and whether the background is left
 * transparent. Read from a config object such as
 * {"textColor": "#FFFFFF", "backgroundColor": "#2E7D32", "translucent": false}; a missing colour keeps the
 * default (white text on the background colour given to {@link #fromJson}).
 */
public class ControlTheme {

    private Config.ColorValue textColor;
    private Config.ColorValue backgroundColor;
    private boolean translucent;

    public ControlTheme(Config.ColorValue textColor, Config.ColorValue backgroundColor, boolean translucent) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.translucent = translucent;
    }

    public static ControlTheme fromJson(JsonObject json, ControlTheme defaults) {
        return new ControlTheme(
                Config.ColorValue.fromJson(json.get("textColor"), defaults.textColor),
                Config.ColorValue.fromJson(json.get("backgroundColor"), defaults.backgroundColor),
                json.has("translucent") ? json.get("translucent").getAsBoolean() : defaults.translucent);
    }

    public Config.ColorValue getTextColor() {
        return textColor;
    }

    public Config.ColorValue getBackgroundColor() {
        return backgroundColor;
    }

    public boolean getTranslucent() {
        return translucent;
    }
}
