/*
 * Routes datasource reads and writes. Each operation looks the datasource up in the current
 * config; local ones, and ids the config does not know, go straight to the LocalDataSourceStore. A
 * remote one sends a listSelect, listAdd, listUpdate or listRemove command through send and
 * mirrors the result into the store, or, when offline, queues the command as a pending query and
 * changes only the store. After a successful change, listeners registered for that datasource id
 * are told which keys changed. Async selects run on one worker thread and report back on the main
 * thread.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.filter.QueryUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads and writes datasource records. Local datasources live in SQLite on the device. Remote
 * ones go to the server through NewSnappiiRequestor and are mirrored locally; while offline,
 * selects run on that copy and changes are queued as pending queries (see DatasourceSynchronizer).
 */
public class DataSourceManager {

    private static final String TAG = DataSourceManager.class.getSimpleName();

    /**
     * Command names are stored with each pending query, so a queued change is recorded under the
     * same name it would be sent with.
     */
    static final String CMD_SELECT = "listSelect";
    static final String CMD_ADD = "listAdd";
    static final String CMD_UPDATE = "listUpdate";
    static final String CMD_REMOVE = "listRemove";

    private static DataSourceManager instance;

    /** The manager of the running application (a new one when the application was re-created). */
    public static synchronized DataSourceManager getInstance() {
        Context context = SnappiiApplication.getInstance();
        // Compared by identity: a new application instance gets a new manager, with its own store
        // and worker thread.
        if (instance == null || instance.context != context) {
            instance = new DataSourceManager(context);
        }
        return instance;
    }

    private final Context context;

    private final LocalDataSourceStore store;

    /**
     * A single thread, so async selects run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Maps each listener to the datasource ids it follows; read and changed only while holding
     * this object's lock.
     */
    private final Map<DataSourceInvalidateListener, Set<Integer>> listeners = new HashMap<>();

    DataSourceManager(Context context) {
        this.context = context;
        store = new LocalDataSourceStore(context.getApplicationContext());
    }

    LocalDataSourceStore getStore() {
        return store;
    }

    private static DataSource getDataSource(int dataSourceId) {
        Config config = SnappiiApplication.getConfig();
        // Null when there is no config yet or the id is unknown; callers then treat the source as
        // local.
        return config != null ? config.getDataSourceById(dataSourceId) : null;
    }

    private static boolean isRemote(int dataSourceId) {
        DataSource ds = getDataSource(dataSourceId);
        return ds != null && ds.isRemote();
    }

    private static boolean isOffline() {
        // Offline either when offline mode is on or when the device has no connection.
        return OfflineModeManager.getInstance().isOffline() || !Utils.isConnected();
    }

    // region select

    public DataSourceSelectResult selectSync(SelectDataQuery query) throws Exception {
        int dsId = query.getDataSourceId();
        DataSource ds = getDataSource(dsId);
        // An unknown source gets no fields and is read from the local store.
        List<DataField> fields = ds != null ? ds.getFields() : Collections.<DataField>emptyList();
        if (ds != null && ds.isRemote()) {
            if (isOffline()) {
                // An offline read of a remote source needs both flags; without them it fails with
                // an IOException instead of reading the local copy.
                if (!query.isAllowSelectFromCache() || !query.isCanBePerformedOnCachedData()) {
                    throw new IOException("Datasource " + dsId + " can't be read while offline");
                }
            } else {
                Map<String, Object> params = baseParams(dsId);
                params.put("where", query.formatWhereClauses().toString());
                params.put("sort", sortToJson(query).toString());
                // start is a row offset: page index times page size, e.g. page 2 at 20 per page
                // sends 40; with a page size of 0 or less it is 0.
                params.put("start", query.getPageSize() > 0 ? query.getStart() * query.getPageSize() : 0);
                params.put("pageSize", query.getPageSize());
                JsonObject response = send(CMD_SELECT, params);
                List<DatasourceItem> items = new ArrayList<>();
                // A reply without an items array counts as no records.
                JsonArray array = response.has("items") ? response.getAsJsonArray("items") : new JsonArray();
                for (JsonElement element : array) {
                    DatasourceItem item = parseItem(dsId, element.getAsJsonObject());
                    items.add(item);
                    // Each fetched record is written to the local store, so a later offline select
                    // can find it.
                    store.put(dsId, item.getPrimaryKey(), item.getRawValues());
                }
                // Without a total from the server, the number of records on this page is used.
                int total = response.has("total") ? response.get("total").getAsInt() : items.size();
                return new DataSourceSelectResult(items, total);
            }
        }
        // Local sources, unknown ones and allowed offline reads of remote ones all end here.
        return store.select(dsId, query.getWhereItems(), query.getSortOptions(), fields, query.getStart(), query.getPageSize());
    }

    public void select(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) {
        // Posting to the main looper makes both callbacks run on the UI thread, whichever thread
        // called select.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final DataSourceSelectResult result = selectSync(query);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(e);
                        }
                    });
                }
            }
        });
    }

    // endregion

    // region changes

    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) {
        // A random key serves local and offline adds; an online remote add replaces it with the
        // server's primaryKey.
        String key = UUID.randomUUID().toString();
        boolean pending = false;
        try {
            if (isRemote(dataSourceId)) {
                Map<String, Object> params = baseParams(dataSourceId);
                params.put("values", new JSONObject(values).toString());
                if (isOffline()) {
                    // The queued command carries the key the record is stored under locally until
                    // it is sent.
                    params.put("localKey", key);
                    store.addPending(CMD_ADD, dataSourceId, new JSONObject(params).toString());
                    pending = true;
                } else {
                    JsonObject response = send(CMD_ADD, params);
                    if (!isSuccess(response)) {
                        // On refusal nothing is stored and no listener is told.
                        return new DataSourceAddResult(false, null, error(response), false);
                    }
                    key = response.get("primaryKey").getAsString();
                }
            }
            // Reached for local, offline and accepted remote adds; a failing store write becomes a
            // failed result, as a network error does.
            store.put(dataSourceId, key, values);
        } catch (Exception e) {
            Log.e(TAG, "add to " + dataSourceId, e);
            return new DataSourceAddResult(false, null, e.getMessage(), false);
        }
        // Listeners run on the calling thread, after the store write.
        notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.ADDED, Collections.singletonList(key), values);
        return new DataSourceAddResult(true, key, null, pending);
    }

    public DataSourceAddResult update(int dataSourceId, String primaryKey, Map<String, String> values) {
        boolean pending = false;
        try {
            if (isRemote(dataSourceId)) {
                Map<String, Object> params = baseParams(dataSourceId);
                params.put("primaryKey", primaryKey);
                params.put("values", new JSONObject(values).toString());
                if (isOffline()) {
                    store.addPending(CMD_UPDATE, dataSourceId, new JSONObject(params).toString());
                    pending = true;
                } else {
                    JsonObject response = send(CMD_UPDATE, params);
                    if (!isSuccess(response)) {
                        return new DataSourceAddResult(false, primaryKey, error(response), false);
                    }
                }
                // For a remote source the local row count is not checked, so the call succeeds
                // even when the local copy had no such record.
                store.update(dataSourceId, primaryKey, values);
            } else if (store.update(dataSourceId, primaryKey, values) == 0) {
                return new DataSourceAddResult(false, primaryKey, "No record " + primaryKey, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "update of " + dataSourceId, e);
            return new DataSourceAddResult(false, primaryKey, e.getMessage(), false);
        }
        notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.UPDATED, Collections.singletonList(primaryKey), values);
        return new DataSourceAddResult(true, primaryKey, null, pending);
    }

    /** Removes the matching records; the handler (may be null) gets the number removed locally. */
    public void remove(RemoveDataQuery query, AsyncHandler<Integer> handler) {
        int dsId = query.getDataSourceId();
        try {
            if (isRemote(dsId)) {
                Map<String, Object> params = baseParams(dsId);
                params.put("where", QueryUtils.whereItemsToJson(query.getWhereItems()).toString());
                if (isOffline()) {
                    store.addPending(CMD_REMOVE, dsId, new JSONObject(params).toString());
                } else {
                    JsonObject response = send(CMD_REMOVE, params);
                    if (!isSuccess(response)) {
                        throw new IOException(error(response));
                    }
                }
            }
            // The local delete runs for every source kind, online or offline, and returns the keys
            // it removed; these, not a server count, go to listeners and the handler.
            List<String> keys = store.delete(dsId, query.getWhereItems());
            // Removals pass an empty values map.
            notifyListeners(dsId, DataSourceInvalidateListener.Reason.REMOVED, keys, Collections.<String, String>emptyMap());
            if (handler != null) {
                // Unlike select, the handler runs on the calling thread, not the main thread.
                handler.onSuccess(keys.size());
            }
        } catch (Exception e) {
            Log.e(TAG, "remove from " + dsId, e);
            if (handler != null) {
                handler.onError(e);
            }
        }
    }

    public void removeAll(int dataSourceId, String fieldId, String value) {
        // Removes every record whose field fieldId holds value.
        remove(RemoveDataQuery.createForValues(dataSourceId, fieldId, Collections.singletonList(value)), null);
    }

    // endregion

    // region listeners

    public synchronized void registerInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        Set<Integer> ids = listeners.get(listener);
        if (ids == null) {
            ids = new HashSet<>();
            listeners.put(listener, ids);
        }
        // New ids add to any already registered for this listener; registering again never drops
        // one.
        Collections.addAll(ids, dataSourceIds);
    }

    public synchronized void unregisterInvalidateListener(DataSourceInvalidateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> keys, Map<String, String> values) {
        // Matching listeners are copied under the lock and called outside it, so a callback that
        // registers or unregisters doesn't change the map while it is being iterated.
        List<DataSourceInvalidateListener> toNotify = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<DataSourceInvalidateListener, Set<Integer>> e : listeners.entrySet()) {
                if (e.getValue().contains(dataSourceId)) {
                    toNotify.add(e.getKey());
                }
            }
        }
        for (DataSourceInvalidateListener listener : toNotify) {
            listener.onDataSourceInvalidated(dataSourceId, reason, keys, values);
        }
    }

    // endregion

    // region server

    private static Map<String, Object> baseParams(int dataSourceId) {
        Map<String, Object> params = new HashMap<>();
        Config config = SnappiiApplication.getConfig();
        // appDbId and userId are added only when known; datasourceId is added every time.
        if (config != null && config.getAppDbId() != null) {
            params.put("appDbId", config.getAppDbId());
        }
        params.put("datasourceId", dataSourceId);
        if (SnappiiApplication.getInstance().getUserInfo() != null) {
            params.put("userId", SnappiiApplication.getInstance().getUserInfo().getID());
        }
        return params;
    }

    private static JSONArray sortToJson(SelectDataQuery query) throws Exception {
        JSONArray array = new JSONArray();
        for (SortOption option : query.getSortOptions()) {
            // Only checked sort options are sent, each as a fieldId and sortType pair.
            if (option.isChecked()) {
                array.put(new JSONObject().put("fieldId", option.getFieldId()).put("sortType", option.getSortType()));
            }
        }
        return array;
    }

    /** Sends one datasource command and returns the JSON object the server answered. */
    static JsonObject send(String command, Map<String, Object> params) throws IOException {
        String response = NewSnappiiRequestor.getSharedInstance().executeDataSourceCommand(command, params);
        try {
            // A reply that doesn't parse or isn't a JSON object becomes an IOException quoting the
            // raw reply.
            return new JsonParser().parse(response).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Bad datasource response: " + response, e);
        }
    }

    static boolean isSuccess(JsonObject response) {
        // A reply with no success field counts as success.
        return !response.has("success") || response.get("success").getAsBoolean();
    }

    static String error(JsonObject response) {
        // Falls back to a generic message when the reply has no error text.
        return response.has("error") ? response.get("error").getAsString() : "Server refused the datasource command";
    }

    private static DatasourceItem parseItem(int dataSourceId, JsonObject json) {
        DatasourceItem item = new DatasourceItem();
        item.setDataSourceId(dataSourceId);
        item.setPrimaryKey(json.get("primaryKey").getAsString());
        JsonObject values = json.has("values") ? json.getAsJsonObject("values") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            // A JSON null is passed on as null; any other value is passed through getAsString.
            DataSourceUtils.fillDataSourceItem(getDataSource(dataSourceId), item, e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        }
        return item;
    }

    // endregion
}
