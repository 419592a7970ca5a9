/*
 * Mutable settings for a select on one datasource: filters, sort order, paging and two cache
 * flags. A new query has no where items, no sort options, start 0 and pageSize 0.
 * formatWhereClauses converts the current filters with QueryUtils.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.filter.QueryUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A select on one datasource: where items, sort options and a page (start is the page number,
 * pageSize 0 means all records).
 */
public class SelectDataQuery {

    private int dataSourceId;

    private List<WhereItem> whereItems = new ArrayList<>();

    private List<SortOption> sortOptions = new ArrayList<>();

    private int start;

    /**
     * The default of 0 is, by the class rule, the setting for all records.
     */
    private int pageSize;

    /**
     * Both cache flags default to true, so a query built without touching them permits cache use.
     */
    private boolean allowSelectFromCache = true;

    private boolean canBePerformedOnCachedData = true;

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
        // Null becomes an empty list here and in setSortOptions, so the getters and
        // formatWhereClauses never see null.
        this.whereItems = whereItems == null ? new ArrayList<WhereItem>() : whereItems;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions == null ? new ArrayList<SortOption>() : sortOptions;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    public boolean isCanBePerformedOnCachedData() {
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }

    /** The where items as the JSON array the server reads. */
    public JSONArray formatWhereClauses() throws JSONException {
        // The live list is passed, so items added through getWhereItems() after setWhereItems are
        // included.
        return QueryUtils.whereItemsToJson(whereItems);
    }
}
