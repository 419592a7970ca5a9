/*
 * Opens an SQLite database holding one ORMLite table for the record class a subclass passes in,
 * creates that table when the database is first made, and hands out one cached DAO for it. The
 * schema version is fixed at 1 and onUpgrade does nothing, so the table always stays as it was
 * first created.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * A database of one table of records, created with the database.
 */
abstract class SingleTableHelper<T> extends OrmLiteSqliteOpenHelper {

    private static final String TAG = SingleTableHelper.class.getSimpleName();

    private final Class<T> recordClass;
    private Dao<T, Integer> dao;

    SingleTableHelper(Context context, String databaseName, Class<T> recordClass) {
        super(context, databaseName, null, 1);
        this.recordClass = recordClass;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure here is only logged; the database open itself still goes on.
            TableUtils.createTable(connectionSource, recordClass);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    Dao<T, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(recordClass);
        }
        return dao;
    }
}
