package com.solrafen.snappii.config;

/**
 * When a control shows its help message (the page at its help message URL): never, only the first time
 * the control is opened, or every time. The config gives it as the number of the mode ("helpMode").
 */
public enum HelpMessageMode {
    NEVER(0),
    FIRST_TIME(1),
    ALWAYS(2);

    private final int value;

    HelpMessageMode(int value) {
        this.value = value;
    }

    /**
     * An unknown number gives NEVER.
     */
    public static HelpMessageMode fromInt(int value) {
        for (HelpMessageMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return NEVER;
    }
}
