package com.solrafen.snappii.config.controls;

/**
 * Kind of value an input holds. Text inputs pick their keyboard or picker by it (DATE, TIME and
 * DATETIME inputs show date/time pickers), and EMAIL inputs can send a copy of the data.
 */
public enum DataType {
    TEXT("text"),
    NUMBER("number"),
    EMAIL("email"),
    PHONE("phone"),
    URL("url"),
    PASSWORD("password"),
    DATE("date"),
    TIME("time"),
    DATETIME("datetime");

    private final String name;

    DataType(String name) {
        this.name = name;
    }

    /**
     * The config name, e.g. "date": the type name the backend knows.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Matches the config name ignoring case ("date", "DateTime"); null or an unknown name gives TEXT.
     */
    public static DataType resolveType(String name) {
        for (DataType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return TEXT;
    }
}
