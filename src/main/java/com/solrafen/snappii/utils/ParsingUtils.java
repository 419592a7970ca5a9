package com.solrafen.snappii.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the search settings of lists from the app definition.
 */
public class ParsingUtils {

    /**
     * The sort the server applies to a list.
     */
    @SuppressWarnings("serial")
    public static class ServerSortConditions implements Serializable {
        public List<SortOption> serverSortOptions = new ArrayList<>();
    }

    /**
     * listSearchOptions.conditions: [{fieldId, condition ("equals", "contains", "is_null"),
     * value, logic ("AND"/"OR", default AND), variable (a form control id whose value is
     * compared, optional)}]. Fields are looked up in the data source; conditions on an unknown
     * field or with an unknown comparison are left out.
     */
    public static ServerSearchConditions parseServerConditions(JsonObject listSearchOptions, DataSource dataSource) {
        ServerSearchConditions result = new ServerSearchConditions();
        JsonElement conditions = listSearchOptions.get("conditions");
        if (conditions == null || !conditions.isJsonArray() || dataSource == null) {
            return result;
        }
        for (JsonElement element : conditions.getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            AdvancedSearchCondition condition = parseCondition(getString(json, "condition"));
            if (condition == null) {
                continue;
            }
            String fieldId = getString(json, "fieldId");
            if (fieldId == null || dataSource.getFieldById(fieldId) == null) {
                continue;
            }
            String logic = getString(json, "logic");
            result.addCondition(dataSource.getFieldById(fieldId), condition, getString(json, "value"),
                    "OR".equalsIgnoreCase(logic) ? "OR" : "AND", getString(json, "variable"));
        }
        return result;
    }

    private static AdvancedSearchCondition parseCondition(String name) {
        if (name == null) {
            return null;
        }
        try {
            return AdvancedSearchCondition.valueOf(name.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String getString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
