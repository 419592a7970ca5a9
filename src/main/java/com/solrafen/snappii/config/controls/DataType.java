package com.solrafen.snappii.config.controls;

/**
 * The data type of an input's value, named in the app definition by the lower-case name
 * ("number", "web_site", ...).
 */
public enum DataType {
    TEXT,
    NUMBER,
    CURRENCY,
    EMAIL,
    PHONE,
    PASSWORD,
    WEB_SITE,
    CUSTOM,
    BOOLEAN,
    DATETIME,
    DATE,
    TIME;

    /**
     * Unknown or blank names give TEXT.
     */
    public static DataType resolveType(String name) {
        if (name != null) {
            String key = name.trim().toUpperCase(java.util.Locale.US).replace('-', '_').replace(' ', '_');
            if ("WEBSITE".equals(key) || "URL".equals(key)) {
                return WEB_SITE;
            }
            for (DataType type : values()) {
                if (type.name().equals(key)) {
                    return type;
                }
            }
        }
        return TEXT;
    }
}
