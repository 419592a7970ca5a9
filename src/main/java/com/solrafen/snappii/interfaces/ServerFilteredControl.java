package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * A control whose server-side data source query is filtered by form values, per formula key.
 */
public interface ServerFilteredControl {
    void setFilterValues(HashMap<String, SValue> values, String key);

    HashMap<String, SValue> getFilterValues(String key);

    List<String> getFilterVariables();

    boolean isFilterReady(String key);

    void clearFilterValues();
}
