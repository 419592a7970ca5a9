/*
 * Holds the datasource id and the where items for a remove; createForValues builds the case of
 * matching any of several values in one field.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the records of one datasource that match the where items.
 */
public class RemoveDataQuery {

    private int dataSourceId;

    private List<WhereItem> whereItems = new ArrayList<>();

    public static RemoveDataQuery createForValues(int dataSourceId, String fieldId, List<String> values) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(dataSourceId);
        DataField field = new DataField();
        field.setId(fieldId);
        List<WhereItem> items = new ArrayList<>();
        // One EQUALS item is added per value, each with the OR connector: values ["a", "b"] give
        // field = a OR field = b. An empty list leaves no where items.
        for (String value : values) {
            items.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, value, "OR"));
        }
        query.setWhereItems(items);
        return query;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        // A null list becomes an empty one, so getWhereItems never returns null.
        this.whereItems = whereItems == null ? new ArrayList<WhereItem>() : whereItems;
    }
}
