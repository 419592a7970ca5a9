/*
 * Shares one reference-counted database helper for queued user actions. getHelper creates it on
 * first use and counts each call; close counts down, and only at zero does it close the database
 * and drop the instance, so a later getHelper opens a fresh one. Actions are inserted in one
 * batch, read back sorted by generated id, and removed by emptying the table.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * User actions waiting to be sent ("UserActions" database), in the order they were stored.
 * Every getHelper is matched by one close().
 */
public class UserActionsTableHelper extends SingleTableHelper<UserActionsRecord> {

    private static UserActionsTableHelper helper;

    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    private UserActionsTableHelper(Context context) {
        super(context, "UserActions", UserActionsRecord.class);
    }

    public static synchronized UserActionsTableHelper getHelper(Context context) {
        if (helper == null) {
            // The application context is kept so that the shared, long-lived helper does not hold
            // on to the caller's activity or service.
            helper = new UserActionsTableHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (UserActionsTableHelper.class) {
            // This runs under the same class lock as getHelper, so a count-down and reset cannot
            // interleave with a new getHelper.
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public void addAll(final Collection<String> actions) throws Exception {
        final Dao<UserActionsRecord, Integer> d = getDao();
        d.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (String action : actions) {
                    d.create(new UserActionsRecord(action));
                }
                return null;
            }
        });
    }

    public List<UserActionsRecord> selectAll() throws SQLException {
        return getDao().queryBuilder().orderBy("id", true).query();
    }

    public void clear() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), UserActionsRecord.class);
    }
}
