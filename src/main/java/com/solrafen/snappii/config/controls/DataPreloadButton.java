/*
 * Holds the settings of a button that preloads data, parsed once from JSON in the constructor: the
 * ids of the data sources to load, an optional offline mode with two icon paths, and search
 * conditions for each data source. After parsing, every ServerFilteredControl method walks the
 * same dsFilteredOptions map. They push filter values into each data source's conditions, read
 * values and variables back out, report readiness or clear values. The inProgress flag is handed
 * out as the same AtomicBoolean object, so any caller holding it sees and changes one shared
 * state.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("serial")
public class DataPreloadButton extends SnappiiButton implements ServerFilteredControl {

    /**
     * JSON keys, plus the one dataPreloadType value that turns offline mode on.
     */
    private static String DATA_PRELOAD_TYPE = "dataPreloadType";
    private static String OFFLINE_MODE = "offline_mode";
    private static String OFFLINE_IMAGE = "offlineImageIcon";
    private static String ONLINE_IMAGE = "onlineImageIcon";
    private static String SEARCH_FILTERS = "comboSearchFilter";


    /**
     * Data source ids in the order of the JSON dataSources array; duplicates are kept as they
     * come.
     */
    private List<Integer> dataSources = new ArrayList<Integer>();
    /**
     * Transient, so Java serialization does not write it.
     */
    private transient AtomicBoolean inProgress = new AtomicBoolean(false);

    /**
     * Stays null when the JSON has no comboSearchFilter key, which is why each filter method
     * checks for null first. Keyed by dataSourceId, so a later filter entry with the same id
     * replaces the earlier one.
     */
    private Map<Integer, ServerSearchConditions> dsFilteredOptions;
    private boolean hasOfflineMode = false;
    private String offlineImagePath;
    private String onlineImagePath;


    public DataPreloadButton() {
    }

    public DataPreloadButton(Control button, JsonObject json, Config config) {
        super(button);
        parseFromJson(json, config);

    }

    private void parseFromJson(JsonObject json, Config config) {

        // Offline mode is on only when dataPreloadType is exactly offline_mode. In that case both
        // image keys must be present, because get returns null for a missing key and getAsString
        // would then throw.
        if (json.has(DATA_PRELOAD_TYPE) && OFFLINE_MODE.equals(json.get(DATA_PRELOAD_TYPE).getAsString())) {
            this.hasOfflineMode = true;
            this.offlineImagePath = json.get(OFFLINE_IMAGE).getAsString();
            this.onlineImagePath = json.get(ONLINE_IMAGE).getAsString();
        }

        // dataSources is read without a has check, so the JSON must contain it as an array of
        // objects that each have an integer id.
        JsonArray dataSourcesJson = json.getAsJsonArray("dataSources");
        for (JsonElement dataSource : dataSourcesJson) {
            this.dataSources.add(dataSource.getAsJsonObject().get("id").getAsInt());
        }

        if (json.has(SEARCH_FILTERS)) {
            JsonArray jsonDataSources = json.getAsJsonArray(SEARCH_FILTERS);
            dsFilteredOptions = new HashMap<Integer, ServerSearchConditions>(jsonDataSources.size());
            for (JsonElement jsonDataSource : jsonDataSources) {
                int dataSourceId = jsonDataSource.getAsJsonObject().get("dataSourceId").getAsInt();
                // Starts as empty conditions, so an entry with no listSearchOptions, or with
                // isEnabled missing or false, still puts a non-null value in the map.
                ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
                JsonObject jsonSearchOptions = jsonDataSource.getAsJsonObject().getAsJsonObject("listSearchOptions");
                if (jsonSearchOptions != null) {
                    // The data source is looked up in the given config by the filter's id and
                    // handed to the parser, which needs it to build the conditions.
                    DataSource dataSource = config.getDataSourceById(dataSourceId);
                    if (jsonSearchOptions.has("isEnabled") && jsonSearchOptions.get("isEnabled").getAsBoolean()) {
                        serverSearchOptions = ParsingUtils.parseServerConditions(jsonSearchOptions, dataSource);
                    }
                }
                dsFilteredOptions.put(dataSourceId, serverSearchOptions);
            }


        }

    }

    public Map<Integer, ServerSearchConditions> getDsFilteredOptions() {
        return dsFilteredOptions;
    }

    public List<Integer> getDataSources() {
        return dataSources;
    }

    public AtomicBoolean getInProgress() {
        return inProgress;
    }

    public boolean hasOfflineMode() {
        return this.hasOfflineMode;
    }

    public String getOfflineImagePath() {
        return this.offlineImagePath;
    }

    public String getOnlineImagePath() {
        return this.onlineImagePath;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String key) {
        if (this.dsFilteredOptions == null || this.dsFilteredOptions.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<Integer, ServerSearchConditions>> iterator = dsFilteredOptions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ServerSearchConditions> dataItem = iterator.next();
            dataItem.getValue().setSearchFilterValues(values, key);

        }
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String key) {
        ServerSearchConditions conditions;
        HashMap<String, SValue> sValueMap = new HashMap<String, SValue>();
        if (this.dsFilteredOptions == null || this.dsFilteredOptions.isEmpty()) {
            return sValueMap;
        }
        Iterator<Map.Entry<Integer, ServerSearchConditions>> iterator = dsFilteredOptions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ServerSearchConditions> dataItem = iterator.next();
            conditions = dataItem.getValue();
            if (conditions != null) {

                if (conditions.getSearchFilterValues(key) != null) {
                    sValueMap.putAll(conditions.getSearchFilterValues(key));
                }
            }
        }

        return sValueMap;
    }

    @Override
    public List<String> getFilterVariables() {
        List<String> variables = new ArrayList<String>();
        if (this.dsFilteredOptions == null || this.dsFilteredOptions.isEmpty()) {
            return variables;
        }
        Iterator<Map.Entry<Integer, ServerSearchConditions>> iterator = dsFilteredOptions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ServerSearchConditions> dataItem = iterator.next();
            variables.addAll(dataItem.getValue().getVariables());

        }

        return variables;
    }

    @Override
    public boolean isFilterReady(String key) {
        boolean filterReady = false;
        if (this.dsFilteredOptions == null || this.dsFilteredOptions.isEmpty()) {
            return false;
        }
        Iterator<Map.Entry<Integer, ServerSearchConditions>> iterator = dsFilteredOptions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ServerSearchConditions> dataItem = iterator.next();
            ServerSearchConditions conditions = dataItem.getValue();
            if (conditions == null || !conditions.isFilterReady(key)) {
                filterReady = false;
                break;
            }
            filterReady = true;

        }

        return filterReady;
    }

    @Override
    public void clearFilterValues() {
        if (this.dsFilteredOptions == null || this.dsFilteredOptions.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Integer, ServerSearchConditions>> iterator = dsFilteredOptions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ServerSearchConditions> dataItem = iterator.next();
            ServerSearchConditions conditions = dataItem.getValue();
            if (conditions != null) {
                conditions.clearValues();

            }
        }
    }
}
