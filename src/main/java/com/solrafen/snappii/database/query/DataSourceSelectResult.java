package com.solrafen.snappii.database.query;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.List;

/**
 * One page of records and the number of records matching the query.
 */
public class DataSourceSelectResult {

    private final List<DatasourceItem> items;

    private final int total;

    public DataSourceSelectResult(List<DatasourceItem> items, int total) {
        this.items = items;
        this.total = total;
    }

    public List<DatasourceItem> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
