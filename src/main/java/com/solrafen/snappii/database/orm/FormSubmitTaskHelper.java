/*
 * Stores form submission tasks as FormSubmitTaskRecord rows in the SubmitTasks table of the
 * "FormSubmitTasks" SQLite database through ORMLite. One shared helper is handed out by getHelper
 * and counted, and it closes only when every getHelper caller has called close. An upgrade from
 * exactly version 11 to 12 keeps the stored rows and fills the new columns for unfinished tasks.
 * Any other upgrade drops and recreates the table, so stored tasks are lost. The public methods
 * add, update, list and delete rows, and most of them select rows by the "finished" flag.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.utils.SubmitUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = FormSubmitTaskHelper.class.getSimpleName();

    private Dao<FormSubmitTaskRecord, Integer> dao;

    public FormSubmitTaskHelper(Context context) {
        // Passes the database name, no cursor factory and schema version 12; raising the version
        // makes Android call onUpgrade with the old and new numbers on the next open.
        super(context, "FormSubmitTasks", null, 12);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // A failure here is only logged, not rethrown, so opening the database still goes on.
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {
            // Only this exact pair migrates in place; for example 10 to 12 takes the else branch
            // and discards every stored task.
            if ((oldVersion == 11) && (newVersion == 12)) {
                migrateFrom11To12(sqLiteDatabase, connectionSource);
            } else {
                // The ignoreErrors flag is true, so a table that does not exist does not throw
                // here.
                TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);

                onCreate(sqLiteDatabase, connectionSource);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The schema is changed first so the new columns exist before addNewValuesForColumns writes to
     * them.
     */
    private void migrateFrom11To12(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Log.d(TAG, "Start SubmitTasks migrations from 11 to 12");

        changeTable(sqLiteDatabase, connectionSource);
        // Runs after the committed transaction and swallows its own errors, so a failure here
        // leaves the migrated rows without the new values.
        addNewValuesForColumns(connectionSource);
    }

    // Recreates the table with the new schema and copies the old rows over
    private void changeTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        String tmpTableName = "SubmitTasksOld";

        // Rename, create, copy and drop run as one transaction. If any step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back to the old table; the
        // upgrade then fails as a whole, so the version stays 11 and the next open tries again.
        sqLiteDatabase.beginTransaction();

        try {
            sqLiteDatabase.execSQL("ALTER TABLE SubmitTasks RENAME TO " + tmpTableName);

            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);

            // Only these columns are copied; in copied rows the record's other columns
            // (submitInfo, universalFormControl, universalFormControlType) start as null.
            sqLiteDatabase.execSQL("INSERT INTO SubmitTasks " +
                    "(id, formValue, actions, createdAt, lastUpdateAt, finished, user_format) " +
                    "SELECT " +
                    "id, formValue, actions, createdAt, lastUpdateAt, finished, user_format " +
                    "FROM " + tmpTableName);

            sqLiteDatabase.execSQL("DROP TABLE " + tmpTableName);

            sqLiteDatabase.setTransactionSuccessful();

            Log.d(TAG, "Finish SubmitTasks migrations from 11 to 12");

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // android.database.SQLException is unchecked, so it passes the java.sql.SQLException
            // catch in onUpgrade and aborts the upgrade.
            throw new android.database.SQLException(e.getMessage(), e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void addNewValuesForColumns(ConnectionSource connectionSource) {
        try {
            // Builds a DAO directly on the connection source given to the upgrade instead of the
            // cached one from getDao.
            Dao<FormSubmitTaskRecord, Integer> dao = DaoManager.
                    createDao(connectionSource, FormSubmitTaskRecord.class);

            QueryBuilder<FormSubmitTaskRecord, Integer> qb = dao.queryBuilder();
            // Only unfinished tasks are filled in; finished rows keep null in the new columns.
            qb.where().eq("finished", false);
            PreparedQuery<FormSubmitTaskRecord> pq = qb.prepare();
            List<FormSubmitTaskRecord> records = dao.query(pq);

            if (!records.isEmpty()) {
                // Computed once and the same string is written to every updated record.
                String submitInfoStr = SubmitUtils.submitInfoToJson();

                for (FormSubmitTaskRecord record : records) {
                    String universalFormId = record.getFormValue().getControlId();

                    UniversalForm universalForm = null;
                    // The cast is inside the try, so a control that is not a UniversalForm is
                    // logged and handled like a missing one.
                    try {
                        universalForm = (UniversalForm) SnappiiApplication.
                                getConfig().getControlById(universalFormId);
                    } catch (Exception e) {
                        Log.e(TAG, "UniversalForm = " + universalFormId + "is null, error: " + e.getMessage(), e);
                    }

                    if (universalForm != null) {
                        SubmitUtils.addUniversalFormToRecord(record, universalForm);
                        record.setSubmitInfo(submitInfoStr);
                        dao.update(record);
                    } else {
                        // A task whose form can no longer be found in the config cannot get its
                        // new values, so it is removed.
                        dao.delete(record);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "addNewValuesForСolumns error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }

    /**
     * Created on first use and reused for every later call on this helper.
     */
    private Dao<FormSubmitTaskRecord, Integer> getDao() throws SQLException {
        if (dao == null)
            dao = getDao(FormSubmitTaskRecord.class);

        return dao;
    }

    public FormSubmitTaskRecord add(FormSubmitTaskRecord form) throws SQLException {
        // create returns the number of inserted rows; anything other than 1 becomes an exception.
        // On success ORMLite writes the generated id into form.
        int count = getDao().create(form);
        if (count != 1) {
            throw new SQLException("Can`t add local record");
        }
        return form;
    }

    private static FormSubmitTaskHelper helper;

    /**
     * Uses the application context so the shared helper does not hold an Activity. Each call adds
     * one to usageCounter and must be paired with exactly one close.
     */
    public static synchronized FormSubmitTaskHelper getHelper(Context context) {
        if (helper == null) {
            helper = new FormSubmitTaskHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    // Number of getHelper() callers that have not closed the shared helper yet
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    @Override
    public void close() {
        synchronized (FormSubmitTaskHelper.class) {
            // Example: two getHelper calls raise the count to 2; the first close lowers it to 1
            // and does nothing, the second reaches 0, closes the database and clears the singleton
            // so the next getHelper builds a new helper.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public FormSubmitTaskRecord update(FormSubmitTaskRecord form) throws SQLException {
        // The timestamp is set before the write because getUnfinished orders by this column.
        form.setLastUpdateAt(Calendar.getInstance().getTime());
        getDao().update(form);
        return form;
    }

    public void deleteUnfinished() throws SQLException {
        // Deletes every unfinished row in one statement, whatever its id.
        DeleteBuilder<FormSubmitTaskRecord, Integer> db = getDao().deleteBuilder();
        db.where().eq("finished", false);
        PreparedDelete<FormSubmitTaskRecord> dq = db.prepare();
        getDao().delete(dq);
    }

    public List<FormSubmitTaskRecord> getUnfinished() throws SQLException {
        QueryBuilder<FormSubmitTaskRecord, Integer> qb = getDao().queryBuilder();
        qb.where().eq("finished", false);
        // Ascending order puts the least recently updated task first.
        qb.orderBy("lastUpdateAt", true);
        PreparedQuery<FormSubmitTaskRecord> pq = qb.prepare();
        return getDao().query(pq);
    }

    public void remove(Integer id) throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> db = getDao().deleteBuilder();
        // Removes at most one row, since id is the generated primary key.
        db.where().eq("id", id);
        PreparedDelete<FormSubmitTaskRecord> dq = db.prepare();
        getDao().delete(dq);
    }
}
