/*
 * Stores a row's field texts in insertion order next to the base value; clones get their own copy
 * of the map.
 */
package com.solrafen.snappii.values;

import java.util.LinkedHashMap;

/**
 * One row of a list: field texts keyed by their tag (e.g. "<Header1>").
 */
public class SListItem extends SValue {

    private LinkedHashMap<String, String> fields = new LinkedHashMap<>();

    public SListItem() {
        super();
    }

    public SListItem(String controlId) {
        super(controlId);
    }

    protected void copyTo(SListItem other) {
        super.copyTo(other);
        other.fields = new LinkedHashMap<>(this.fields);
    }

    @Override
    public SListItem clone(String newControlId) {
        SListItem cloned = new SListItem();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public void setField(String tag, String value) {
        // A repeated tag replaces the text but keeps the tag's first position in the order.
        fields.put(tag, value);
    }

    public String getFieldByTag(String tag) {
        String value = fields.get(tag);
        // Missing tags and tags set to null both read as an empty string.
        return value == null ? "" : value;
    }

}
