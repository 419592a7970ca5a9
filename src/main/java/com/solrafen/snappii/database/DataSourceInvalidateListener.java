package com.solrafen.snappii.database;

import java.util.List;
import java.util.Map;

/**
 * Told when records of a datasource it registered for were added, updated or removed.
 */
public interface DataSourceInvalidateListener {

    enum Reason {
        ADDED,
        UPDATED,
        REMOVED
    }

    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> datasourceItems);
}
