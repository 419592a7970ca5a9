/*
 * Holds one datasource record. rawValues (field id to text) and values (field id to SValue) are
 * parallel maps that DataSourceUtils.fillDataSourceItem fills together. The datasource id and
 * parent link let a child record be created before it has a key. The class is Serializable, so
 * every field it holds must stay serializable.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One datasource record: its primary key, raw field values (field id to text), the form values
 * built from them, and the parent record a child form was opened from.
 */
public class DatasourceItem implements Serializable {

    /**
     * Fixed serial version, so a change to the fields must stay compatible with already serialized
     * items.
     */
    private static final long serialVersionUID = 1L;

    private Integer dataSourceId;

    private String primaryKey;

    private HashMap<String, String> rawValues = new HashMap<>();

    private HashMap<String, SValue> values = new HashMap<>();

    private DatasourceItem parentItem;

    /**
     * Starts at epoch time 0 until a stored timestamp is set.
     */
    private Date snappiiLastUpdate = new Date(0);

    public DatasourceItem() {
    }

    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    /**
     * The child gets no primary key and no values, so isEmpty() is true until it is filled.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parent, int dataSourceId) {
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(dataSourceId);
        item.setParentItem(parent);
        return item;
    }

    /**
     * The maps are new, but the SValue objects, the parent item and the Date are shared. Changing
     * one of these through the copy also changes the original.
     */
    public DatasourceItem copy() {
        DatasourceItem item = new DatasourceItem();
        item.dataSourceId = dataSourceId;
        item.primaryKey = primaryKey;
        item.rawValues = new HashMap<>(rawValues);
        item.values = new HashMap<>(values);
        item.parentItem = parentItem;
        item.snappiiLastUpdate = snappiiLastUpdate;
        return item;
    }

    public boolean isEmpty() {
        // Only the key and the raw values count; values are ignored. A blank key with no raw
        // values is empty, for example.
        return StringUtils.isBlank(primaryKey) && rawValues.isEmpty();
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** When the record was last stored on the device (epoch when unknown). */
    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    /**
     * Returns the live map, which callers such as DataSourceUtils.fillDataSourceItem change in
     * place.
     */
    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }
}
