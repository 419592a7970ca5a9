/*
 * Stores form drafts in the "SavedForms" database through one shared, reference-counted instance.
 * Each getHelper raises the count and each close() lowers it. When the count reaches zero the
 * database is closed and the instance dropped, so the next getHelper opens a new one. A draft is
 * keyed by form id and record primary key, and save overwrites the draft kept for that pair.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Form drafts ("SavedForms" database). Shared like FormSubmitTaskHelper: every getHelper is
 * matched by one close().
 */
public class SaveFormValueHelper extends SingleTableHelper<SaveFormValueRecord> {

    private static SaveFormValueHelper helper;

    /**
     * Open holders of the shared instance. Changes to it are made while holding the class lock.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    private SaveFormValueHelper(Context context) {
        super(context, "SavedForms", SaveFormValueRecord.class);
    }

    public static synchronized SaveFormValueHelper getHelper(Context context) {
        if (helper == null) {
            // Keeps the application context, so the shared instance does not hold on to the
            // caller's context.
            helper = new SaveFormValueHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (SaveFormValueHelper.class) {
            // Only the last holder's close() really closes the database and clears the singleton.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    /** The draft of the form for this record key (null key: a new record), or null. */
    public SaveFormValueRecord selectOne(String formId, String dataSourceItemPrimaryKey) throws SQLException {
        QueryBuilder<SaveFormValueRecord, Integer> qb = getDao().queryBuilder();
        // SQL equality never matches NULL, so a null key is searched with isNull instead of eq.
        Where<SaveFormValueRecord, Integer> where = qb.where().eq("formId", formId).and();
        if (dataSourceItemPrimaryKey == null) {
            where.isNull("dataSourceItemPrimaryKey");
        } else {
            where.eq("dataSourceItemPrimaryKey", dataSourceItemPrimaryKey);
        }
        return qb.queryForFirst();
    }

    /** Stores the draft, replacing the one kept for the same form and record. */
    public void save(SaveFormValueRecord record) throws SQLException {
        // Reuses the existing row's id so the update replaces that row; otherwise create assigns a
        // new generated id. Only the first match is looked up.
        SaveFormValueRecord old = selectOne(record.getFormId(), record.getDataSourceItemPrimaryKey());
        if (old != null) {
            record.setId(old.getId());
            getDao().update(record);
        } else {
            getDao().create(record);
        }
    }

    public void delete(SaveFormValueRecord record) throws SQLException {
        // Null is ignored.
        if (record != null) {
            getDao().delete(record);
        }
    }
}
