package com.solrafen.snappii.utils;

/**
 * Aggregate of a datasource field over several records.
 */
public enum AggregateFunction {
    SUM,
    COUNT,
    AVG,
    MIN,
    MAX;

    /** The function named in any case ("sum", "Avg"...); null when the name is blank or unknown. */
    public static AggregateFunction fromString(String value) {
        for (AggregateFunction f : values()) {
            if (f.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return f;
            }
        }
        return null;
    }
}
