package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * A field of a datasource: id (the column key), display name and type
 * ("text", "numeric", "boolean", "date", "time", "datetime", "location", "address", ...).
 */
public class DataField implements Serializable {

    private String id;

    private String name;

    private String fieldType = "text";

    private boolean hidden;

    public DataField() {
    }

    public DataField(String id, String name, String fieldType) {
        this.id = id;
        this.name = name;
        this.fieldType = fieldType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name != null ? name : id;
    }

    public String getFieldType() {
        return fieldType;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isNumeric() {
        return "numeric".equalsIgnoreCase(fieldType);
    }
}
