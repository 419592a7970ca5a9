/*
 * Implements every ServerFilteredControl method by delegating to the single ServerSearchConditions
 * object an implementer returns, so an implementer only has to supply getServerSearchOptions.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A control filtered by one set of server search conditions: its filter values are kept there.
 */
public interface SearchConditionsFilteredControl extends ServerFilteredControl {

    ServerSearchConditions getServerSearchOptions();

    @Override
    default void setFilterValues(HashMap<String, SValue> values, String key) {
        getServerSearchOptions().setSearchFilterValues(values, key);
    }

    @Override
    default HashMap<String, SValue> getFilterValues(String key) {
        // Returns a new map copied from the stored values, empty when none are stored for the key,
        // so callers may change it without touching the conditions.
        HashMap<String, SValue> values = new HashMap<>();
        if (getServerSearchOptions().getSearchFilterValues(key) != null) {
            values.putAll(getServerSearchOptions().getSearchFilterValues(key));
        }
        return values;
    }

    @Override
    default List<String> getFilterVariables() {
        // The variables list is returned as a copy too.
        return new ArrayList<>(getServerSearchOptions().getVariables());
    }

    @Override
    default boolean isFilterReady(String key) {
        return getServerSearchOptions().isFilterReady(key);
    }

    @Override
    default void clearFilterValues() {
        getServerSearchOptions().clearValues();
    }
}
