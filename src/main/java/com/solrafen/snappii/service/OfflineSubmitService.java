/*
 * Pushes pending offline work on the IntentService worker thread in a fixed order: stored
 * geotracking locations, then unfinished form submits, then pending datasource queries. One
 * progress notification is built per run; only the form and query steps show it, and only when
 * they find work. If it was shown, a success or failure message replaces it at the end. A volatile
 * isSubmitInProgress flag, claimed through a synchronized test-and-set, stops a second intent from
 * starting a run while one is marked active, and onDestroy cancels the notification during an
 * active run.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.service.geotracking.TrackingSynchronizer;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Background service that syncs stored geotracking data, offline form submits and pending datasource queries.<br>
 * All actions are performed in a single thread.
 */
public class OfflineSubmitService extends IntentService {

    private static final String TAG = OfflineSubmitService.class.getSimpleName();
    private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");
    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");
    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");

    private Config config;
    private SnappiiNotification notification;
    private volatile boolean isSubmitInProgress = false;

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The check also claims the flag when it was clear, so each later branch must clear it
        // again; this branch leaves it set because a running pass owns it.
        if (isSubmitInProgress()) {
            Log.i(TAG, "Submit is already in progress. Don't start another one.");
        } else if (!Utils.isConnected()) {
            Log.i(TAG, "No Internet connection.");
            // Reset because the check above already claimed the flag for this intent.
            isSubmitInProgress = false;
        } else if (SnappiiApplication.getConfig() == null) {
            Log.i(TAG, "Config is null. Can't sync offline data");
            isSubmitInProgress = false;
        } else {
            this.config = SnappiiApplication.getConfig();
            String appPackageName = getApplicationContext().getPackageName();
            String appName = Utils.getApplicationName(this, appPackageName);
            SnappiiNotification.Builder builder = new SnappiiNotification.Builder(getApplicationContext()).indeterminateProgress()
                                                                                                          .ongoing(true)
                                                                                                          .setMessage(START_SYNCH_PENDING_QUERY)
                                                                                                          .setTitle(appName);
            notification = builder.build();
            // Using &= runs every step even after an earlier one fails, because & does not
            // short-circuit; result stays true only if all three report success.
            boolean result = startSyncGeotracking();
            result &= startSubmitFormData();
            result &= startDatasourceSynchronization();
            // The notification is shown only if the form or query step had work, so a run with
            // nothing pending ends without any notice.
            if (notification.isShown()) {
                builder = new SnappiiNotification.Builder(this).setTitle(appName);
                if (result) {
                    notification.cancel();
                    builder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
                } else {
                    builder.setMessage(SYNCH_PENDING_QUERY_ERROR);
                }
                // The new builder omits indeterminateProgress and ongoing, so the final notice is
                // a plain message the user can dismiss.
                notification = builder.build();
                notification.show();
            }
            isSubmitInProgress = false;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels only while a run is still marked active, so a sync cut short does not leave its
        // progress notification behind.
        if (notification != null && isSubmitInProgress) {
            notification.cancel();
        }
        super.onDestroy();
    }

    private boolean startSyncGeotracking() {
        return TrackingSynchronizer.get().syncLocationToDynamoTable(SnappiiApplication.getContext());
    }

    private boolean startDatasourceSynchronization() {
        return executePendingQueries(SnappiiApplication.getContext());
    }

    private boolean startSubmitFormData() {
        return submitOfflineData(SnappiiApplication.getContext());
    }

    /**
     * Executes pending datasource queries, showing the progress notification if there are any.
     */
    private synchronized boolean executePendingQueries(Context context) {
        Log.i(TAG, "executePendingQueries started");
        boolean executeResult = true;
        // Relies on config and notification having been set earlier in onHandleIntent.
        DatasourceSynchronizer synchronizer = new DatasourceSynchronizer(this, config);
        // With no pending queries the notification is not touched and the step counts as a
        // success.
        if (synchronizer.getCount() > 0) {
            if (!notification.isShown()) {
                notification.show();
            }
            executeResult = synchronizer.startSync();
        }
        return executeResult;
    }

    private synchronized boolean isSubmitInProgress() {
        // Returns false and claims the flag when it was clear, and true when a run already holds
        // it; synchronized so two callers cannot both see it clear.
        boolean wasInProgress = true;
        if (!isSubmitInProgress) {
            isSubmitInProgress = true;
            wasInProgress = false;
        }
        return wasInProgress;
    }

    /**
     * Submits all unfinished stored forms one by one.
     * Returns false if any of them is still unfinished afterwards.
     */
    private synchronized boolean submitOfflineData(Context context) {

        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        boolean result = true;
        try {
            // Only unfinished records are loaded, and they are retried in list order.
            List<FormSubmitTaskRecord> list = helper.getUnfinished();
            if (list.isEmpty()) {
                Log.i(TAG, "No items to submit!");
                result = true;
            } else {
                if (!notification.isShown()) {
                    notification.show();
                }
                boolean isAllFinished = true;
                Log.i(TAG, "Items to submit: " + list.size());

                for (final FormSubmitTaskRecord data : list) {
                    Log.i(TAG, "submit started");
                    SFormValue formValue = data.getFormValue();
                    UniversalForm universalForm = SubmitUtils.getUniversalFormFromRecord(data);
                    SharedReportListener reportReceiver = new SilentReportListener(formValue, universalForm, context);
                    // The override posts the submit outcome as a sticky EventBus event, so a
                    // screen that subscribes later still receives it; a null message posts
                    // nothing.
                    AsyncFormSubmit submitTask = new AsyncFormSubmit(context, data, true, reportReceiver) {

                        @Override
                        public void onFormSubmitted(List<ActionResult> results) {
                            Object message = FormSubmitResultsHandler.getEventBusMessage(results);
                            if (message != null) {
                                EventBus.getDefault().postSticky(message);
                            }
                        }
                    };
                    // make async task to execute blocking
                    submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                    Log.i(TAG, "data has been sent");
                    // Read after get() returns, so the record reflects the attempt just made; for
                    // example, with three records where the second stays unfinished, the third is
                    // still tried and the step returns false.
                    isAllFinished &= data.isFinished();
                }
                if (!isAllFinished) {
                    result = false;
                } else {
                    result = true;
                }
            }

        } catch (Exception e) {
            // Any exception, including one rethrown by get(), stops the loop and fails the step;
            // the records not yet reached stay unfinished for the next run.
            Log.e(TAG, e.getMessage(), e);
            result = false;
        } finally {
            // Closed on every path, including the empty-list and exception paths.
            helper.close();
        }
        return result;
    }

    /**
     * Getting action custom intent for Offline Submit service.
     *
     * @param context context for operation
     *
     * @return action intent for Service
     */
    public static String getOfflineSubmitIntentAction(Context context) {
        // For example, package name com.example.app gives
        // com.example.app.custom.intent.OFFLINE_SUBMIT.
        String BROADCAST_ACTION = context.getApplicationContext().getPackageName() + ".custom.intent.OFFLINE_SUBMIT";
        Log.d(TAG, BROADCAST_ACTION);
        return BROADCAST_ACTION;
    }

}
