/*
 * SQLite store for offline datasource data. Each datasource gets its own table, created and
 * widened by ensureTable before every read or write, so queries never name a missing column. Field
 * values are stored as text, next to the "_key" primary key and an "_updated" time stamp. A
 * separate PendingQueries table, created in onCreate, queues changes as JSON text in insertion
 * order for later sending.
 */
package com.solrafen.snappii.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.utils.filter.QueryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite store of datasource records: one table per datasource ("_key" is the primary key, one
 * text column per field, added when first needed), plus the queue of datasource changes waiting
 * to be sent to the server.
 */
class LocalDataSourceStore extends SQLiteOpenHelper {

    /**
     * Reserved column, visible to the package. toContentValues skips it, so a field with this name
     * cannot overwrite the key.
     */
    static final String KEY = "_key";

    /** Time (ms) the record was last stored. */
    private static final String UPDATED = "_updated";

    LocalDataSourceStore(Context context) {
        // Database "LocalDataSources", schema version 1.
        super(context, "LocalDataSources", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the queue table is created here; datasource tables are created lazily by
        // ensureTable.
        db.execSQL("CREATE TABLE PendingQueries (id INTEGER PRIMARY KEY AUTOINCREMENT, command TEXT NOT NULL, "
                + "dataSourceId INTEGER NOT NULL, params TEXT NOT NULL, createdAt INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String table(int dataSourceId) {
        // A negative id is spelled with "m", so -3 gives ds_m3 and 12 gives ds_12, and no minus
        // sign appears in the name.
        return QueryUtils.column("ds_" + (dataSourceId < 0 ? "m" + (-dataSourceId) : String.valueOf(dataSourceId)));
    }

    private synchronized void ensureTable(SQLiteDatabase db, int dataSourceId, Collection<String> columns) {
        String table = table(dataSourceId);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + KEY + " TEXT PRIMARY KEY, " + UPDATED + " INTEGER)");
        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            c.close();
        }
        for (String column : columns) {
            if (column != null && !existing.contains(column)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + QueryUtils.column(column) + " TEXT");
                // Records the new column so a repeated name in columns is not added twice.
                existing.add(column);
            }
        }
    }

    /**
     * Field ids used by where items, in order and without duplicates. Items without a field are
     * skipped.
     */
    private static Collection<String> whereColumns(List<WhereItem> items) {
        Set<String> columns = new LinkedHashSet<>();
        for (WhereItem item : items) {
            if (item.getField() != null) {
                columns.add(item.getField().getId());
            }
        }
        return columns;
    }

    private static ContentValues toContentValues(Map<String, String> values) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Null keys and the reserved columns are skipped, so stored values cannot replace the
            // key or the time stamp.
            if (e.getKey() != null && !KEY.equals(e.getKey()) && !UPDATED.equals(e.getKey())) {
                cv.put(QueryUtils.column(e.getKey()), e.getValue());
            }
        }
        return cv;
    }

    /** Inserts or replaces the record with this key. */
    void put(int dataSourceId, String key, Map<String, String> values) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, dataSourceId, values.keySet());
        ContentValues cv = toContentValues(values);
        cv.put(KEY, key);
        stamp(cv);
        db.insertWithOnConflict(table(dataSourceId), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Changes the given fields of the record; returns the number of rows changed. */
    int update(int dataSourceId, String key, Map<String, String> values) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, dataSourceId, values.keySet());
        ContentValues cv = toContentValues(values);
        stamp(cv);
        return db.update(table(dataSourceId), cv, KEY + " = ?", new String[]{key});
    }

    private static void stamp(ContentValues cv) {
        // Wall-clock time in milliseconds, which select reads back as a Date.
        cv.put(UPDATED, System.currentTimeMillis());
    }

    DataSourceSelectResult select(int dataSourceId, List<WhereItem> whereItems, List<SortOption> sortOptions,
                                  List<DataField> fields, int page, int pageSize) {
        // A writable handle is needed because ensureTable may alter the table.
        SQLiteDatabase db = getWritableDatabase();
        // Where, requested field and checked sort columns are all created first, so the SQL below
        // cannot name a missing column.
        Set<String> columns = new LinkedHashSet<>(whereColumns(whereItems));
        for (DataField f : fields) {
            columns.add(f.getId());
        }
        for (SortOption o : sortOptions) {
            if (o.isChecked()) {
                columns.add(o.getFieldId());
            }
        }
        ensureTable(db, dataSourceId, columns);

        List<String> args = new ArrayList<>();
        String where = QueryUtils.toSqlWhere(whereItems, args);
        String whereSql = where.isEmpty() ? "" : " WHERE " + where;
        String[] argArray = args.toArray(new String[args.size()]);

        int total;
        // total counts every matching row before paging, so callers can tell how many pages there
        // are.
        Cursor count = db.rawQuery("SELECT COUNT(*) FROM " + table(dataSourceId) + whereSql, argArray);
        try {
            total = count.moveToFirst() ? count.getInt(0) : 0;
        } finally {
            count.close();
        }

        String orderBy = QueryUtils.toSqlOrderBy(sortOptions, fields);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table(dataSourceId)).append(whereSql)
                .append(" ORDER BY ").append(orderBy.isEmpty() ? "rowid" : orderBy + ", rowid");
        List<String> pageArgs = new ArrayList<>(args);
        // A pageSize of 0 or less returns every row.
        if (pageSize > 0) {
            sql.append(" LIMIT ? OFFSET ?");
            pageArgs.add(String.valueOf(pageSize));
            // A negative page counts as 0, and the offset is computed as a long. For example, page
            // 3 with pageSize 20 gives OFFSET 60.
            pageArgs.add(String.valueOf((long) Math.max(page, 0) * pageSize));
        }

        List<DatasourceItem> items = new ArrayList<>();
        Cursor c = db.rawQuery(sql.toString(), pageArgs.toArray(new String[pageArgs.size()]));
        try {
            while (c.moveToNext()) {
                DatasourceItem item = new DatasourceItem();
                item.setDataSourceId(dataSourceId);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    if (KEY.equals(name)) {
                        item.setPrimaryKey(c.getString(i));
                    } else if (UPDATED.equals(name)) {
                        item.setSnappiiLastUpdate(new Date(c.getLong(i)));
                    } else if (!c.isNull(i)) {
                        DataSourceUtils.fillDataSourceItem(null, item, name, c.getString(i));
                    }
                }
                items.add(item);
            }
        } finally {
            c.close();
        }
        return new DataSourceSelectResult(items, total);
    }

    /** Deletes the matching records (all when there are no where items); returns their keys. */
    List<String> delete(int dataSourceId, List<WhereItem> whereItems) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, dataSourceId, whereColumns(whereItems));
        List<String> args = new ArrayList<>();
        String where = QueryUtils.toSqlWhere(whereItems, args);
        String[] argArray = args.toArray(new String[args.size()]);
        String whereSql = where.isEmpty() ? "" : " WHERE " + where;

        List<String> keys = new ArrayList<>();
        db.beginTransaction();
        try {
            Cursor c = db.rawQuery("SELECT " + KEY + " FROM " + table(dataSourceId) + whereSql, argArray);
            try {
                while (c.moveToNext()) {
                    keys.add(c.getString(0));
                }
            } finally {
                c.close();
            }
            db.delete(table(dataSourceId), where.isEmpty() ? null : where, argArray);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return keys;
    }

    /**
     * Replaces only the primary key, for example a local key with the key the server assigned.
     * Calling ensureTable with no columns just makes sure the table exists.
     */
    void rekey(int dataSourceId, String oldKey, String newKey) {
        SQLiteDatabase db = getWritableDatabase();
        ensureTable(db, dataSourceId, new ArrayList<String>());
        ContentValues cv = new ContentValues();
        cv.put(KEY, newKey);
        db.update(table(dataSourceId), cv, KEY + " = ?", new String[]{oldKey});
    }

    /**
     * params holds the change as JSON text. createdAt is in milliseconds, while the queue order
     * comes from the autoincrement id.
     */
    void addPending(String command, int dataSourceId, String params) {
        ContentValues cv = new ContentValues();
        cv.put("command", command);
        cv.put("dataSourceId", dataSourceId);
        cv.put("params", params);
        cv.put("createdAt", System.currentTimeMillis());
        getWritableDatabase().insert("PendingQueries", null, cv);
    }

    int countPending() {
        Cursor c = getWritableDatabase().rawQuery("SELECT COUNT(*) FROM PendingQueries", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Rows of {id, command, dataSourceId, params}, oldest first. */
    List<String[]> listPending() {
        List<String[]> result = new ArrayList<>();
        Cursor c = getWritableDatabase().rawQuery(
                "SELECT id, command, dataSourceId, params FROM PendingQueries ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                // Every column, including the numeric id and dataSourceId, is read as a string.
                result.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
            }
        } finally {
            c.close();
        }
        return result;
    }

    void removePending(String id) {
        getWritableDatabase().delete("PendingQueries", "id = ?", new String[]{id});
    }
}
