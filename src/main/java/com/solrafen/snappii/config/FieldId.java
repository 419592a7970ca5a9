package com.solrafen.snappii.config;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Binds a control to a datasource field by the field's id. "" is EMPTY: no binding.
 */
@SuppressWarnings("serial")
public class FieldId implements Serializable {
    public static final FieldId EMPTY = new FieldId("");

    private final String id;

    private FieldId(String id) {
        this.id = id;
    }

    @JsonCreator
    public static FieldId fromString(String id) {
        return StringUtils.isBlank(id) ? EMPTY : new FieldId(id.trim());
    }

    @JsonValue
    public String getId() {
        return id;
    }

    /**
     * The field id within the given datasource; a binding names one field, whatever the source.
     */
    public String getId(int dataSourceId) {
        return id;
    }

    public boolean isEmpty() {
        return id.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldId && id.equals(((FieldId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
