package com.solrafen.snappii.database;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends the datasource changes queued while offline, oldest first. A record added offline gets
 * the server's key, and later queued changes of that record use it. A change the server refuses
 * is dropped; a network failure stops the sync and keeps the rest queued.
 */
public class DatasourceSynchronizer {

    private static final String TAG = DatasourceSynchronizer.class.getSimpleName();

    private final LocalDataSourceStore store;

    public DatasourceSynchronizer(Context context, Config config) {
        this.store = DataSourceManager.getInstance().getStore();
    }

    public int getCount() {
        return store.countPending();
    }

    /** Returns true when the queue was worked through; false when a network failure stopped it. */
    public boolean startSync() {
        Map<String, String> newKeys = new HashMap<>();
        for (String[] row : store.listPending()) {
            String id = row[0];
            String command = row[1];
            int dataSourceId = Integer.parseInt(row[2]);
            try {
                JSONObject json = new JSONObject(row[3]);
                String localKey = (String) json.remove("localKey");
                if (json.has("primaryKey") && newKeys.containsKey(json.getString("primaryKey"))) {
                    json.put("primaryKey", newKeys.get(json.getString("primaryKey")));
                }
                Map<String, Object> params = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.get(key));
                }
                JsonObject response;
                try {
                    response = DataSourceManager.send(command, params);
                } catch (SnappiiApiException e) {
                    Log.e(TAG, command + " refused, dropped: " + e.getMessage());
                    store.removePending(id);
                    continue;
                }
                if (!DataSourceManager.isSuccess(response)) {
                    Log.e(TAG, command + " refused, dropped: " + DataSourceManager.error(response));
                } else if (localKey != null && response.has("primaryKey")) {
                    String serverKey = response.get("primaryKey").getAsString();
                    newKeys.put(localKey, serverKey);
                    store.rekey(dataSourceId, localKey, serverKey);
                }
                store.removePending(id);
            } catch (Exception e) {
                Log.e(TAG, "Pending query " + id + " not sent", e);
                return false;
            }
        }
        return true;
    }
}
