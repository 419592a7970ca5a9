/*
 * Brings the loaded app's local datasources into line with the server when the service is started,
 * using the intent from createIntent(). It skips the work when no config is loaded or the device
 * is offline.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.utils.Utils;

/**
 * After an app is loaded, brings its local datasources in step with the server: the datasource
 * queries queued while offline are run.
 */
public class LocalDataSourceSynchronizeService extends IntentService {

    private static final String TAG = LocalDataSourceSynchronizeService.class.getSimpleName();

    public LocalDataSourceSynchronizeService() {
        super(TAG);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LocalDataSourceSynchronizeService.class);
    }

    /**
     * IntentService runs this on a worker thread and handles queued intents one at a time, so the
     * network sync does not block the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Config config = SnappiiApplication.getConfig();
        // Both the config and a connection are needed, because the synchronizer is built from the
        // config and the queued work is sent over the network.
        if (config == null || !Utils.isConnected()) {
            Log.i(TAG, "No app loaded or no connection: nothing synced");
            return;
        }
        DatasourceSynchronizer synchronizer = new DatasourceSynchronizer(this, config);
        // startSync() runs only when getCount() reports queued work, and its boolean result is
        // only logged, so a failure is not retried here.
        if (synchronizer.getCount() > 0) {
            Log.i(TAG, "Datasource sync " + (synchronizer.startSync() ? "finished" : "failed"));
        }
    }
}
