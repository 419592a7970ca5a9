package com.solrafen.snappii.database;

import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One datasource record: its primary key, raw field values (field id to text), the form values
 * built from them, and the parent record a child form was opened from.
 */
public class DatasourceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String LAST_UPDATE_FIELD = "snappii_lastupdate";

    private Integer dataSourceId;

    private String primaryKey;

    private HashMap<String, String> rawValues = new HashMap<>();

    private HashMap<String, SValue> values = new HashMap<>();

    private DatasourceItem parentItem;

    public DatasourceItem() {
    }

    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    public static DatasourceItem createEmptyChild(DatasourceItem parent, int dataSourceId) {
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(dataSourceId);
        item.setParentItem(parent);
        return item;
    }

    public DatasourceItem copy() {
        DatasourceItem item = new DatasourceItem();
        item.dataSourceId = dataSourceId;
        item.primaryKey = primaryKey;
        item.rawValues = new HashMap<>(rawValues);
        item.values = new HashMap<>(values);
        item.parentItem = parentItem;
        return item;
    }

    public boolean isEmpty() {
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

    /** When the record was last changed (field "snappii_lastupdate", ms or ISO date); epoch if unknown. */
    public Date getSnappiiLastUpdate() {
        String value = rawValues.get(LAST_UPDATE_FIELD);
        if (StringUtils.isNotBlank(value)) {
            try {
                return new Date(Long.parseLong(value.trim()));
            } catch (NumberFormatException e) {
                try {
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value.trim());
                } catch (ParseException ignored) {
                    // unknown format
                }
            }
        }
        return new Date(0);
    }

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
