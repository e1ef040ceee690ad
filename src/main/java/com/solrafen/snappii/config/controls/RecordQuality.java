package com.solrafen.snappii.config.controls;

/**
 * Quality a video input records at.
 */
public enum RecordQuality {
    LOW,
    MEDIUM,
    HIGH;

    /**
     * Case-insensitive; null or an unknown name gives MEDIUM.
     */
    public static RecordQuality resolve(String name) {
        for (RecordQuality quality : values()) {
            if (quality.name().equalsIgnoreCase(name)) {
                return quality;
            }
        }
        return MEDIUM;
    }
}
