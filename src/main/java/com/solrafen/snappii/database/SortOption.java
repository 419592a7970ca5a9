/*
 * One sort key of a list query. The sort type defaults to "ASC", and only "DESC" in any letter
 * case counts as descending.
 */
package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * One sort key of a list query; only checked options are applied.
 */
public class SortOption implements Serializable {

    private String fieldId;

    private String sortType = "ASC";

    private boolean checked;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isDescending() {
        // "desc" gives true; any other text, or null, sorts ascending.
        return "DESC".equalsIgnoreCase(sortType);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
