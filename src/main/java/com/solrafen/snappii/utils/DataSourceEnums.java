package com.solrafen.snappii.utils;

/**
 * Options of datasource form actions.
 */
public class DataSourceEnums {

    private DataSourceEnums() {
    }

    /** Whether a datasource action adds a record or updates the one the form edits. */
    public enum SubmissionType {
        ADD,
        UPDATE;

        /** "add"/"update" in any case; null for anything else (also ""). */
        public static SubmissionType fromValue(String value) {
            for (SubmissionType type : values()) {
                if (type.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Which record a form is filled from. */
    public enum FillFormFrom {
        NONE,
        CURRENT_ITEM,
        PARENT_ITEM;

        /** "currentItem"/"current_item" style names in any case; NONE for anything else. */
        public static FillFormFrom fromValue(String value) {
            String v = value == null ? "" : value.trim().replace("_", "");
            for (FillFormFrom f : values()) {
                if (f.name().replace("_", "").equalsIgnoreCase(v)) {
                    return f;
                }
            }
            return NONE;
        }
    }
}
