/*
 * Holds a list's server filter and merges it into select queries. addCondition collects
 * conditions, and setSearchFilterValues stores a copy of a form's variable values under a key.
 * isFilterReady checks that the key has a non-null value for every variable, and assignToQuery
 * appends the conditions as one bracketed group, taking variable values from that key. clearValues
 * drops every key, so values must be set again before the filter is ready.
 */
package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A list's server-side filter: conditions whose value is fixed or comes from a form variable.
 * Variable values are kept per key (one form instance each); the filter is ready for a key once
 * every variable has a value there.
 */
public class ServerSearchConditions implements Serializable {

    private static class Condition implements Serializable {
        DataField field;
        AdvancedSearchCondition condition;
        String value;
        String logic;
        String variable;
    }

    /**
     * Kept in insertion order, which is the order the conditions reach the where items; each
     * condition's logic joins it to the one before.
     */
    private final List<Condition> conditions = new ArrayList<>();

    /**
     * Maps each key to its variable values; each map is a copy made in setSearchFilterValues.
     */
    private final HashMap<String, HashMap<String, SValue>> filterValues = new HashMap<>();

    public void addCondition(DataField field, AdvancedSearchCondition condition, String value, String logic, String variable) {
        Condition c = new Condition();
        c.field = field;
        c.condition = condition;
        c.value = value;
        c.logic = logic;
        c.variable = variable;
        conditions.add(c);
    }

    public Collection<String> getVariables() {
        // The LinkedHashSet drops a variable used by several conditions and keeps the order of
        // first use.
        LinkedHashSet<String> variables = new LinkedHashSet<>();
        for (Condition c : conditions) {
            if (c.variable != null) {
                variables.add(c.variable);
            }
        }
        return variables;
    }

    public void setSearchFilterValues(HashMap<String, SValue> values, String key) {
        // Copies the map so later changes by the caller are not seen; null stores an empty map,
        // which leaves the key not ready while any variable exists.
        filterValues.put(key, values == null ? new HashMap<String, SValue>() : new HashMap<>(values));
    }

    public Map<String, SValue> getSearchFilterValues(String key) {
        return filterValues.get(key);
    }

    public boolean isFilterReady(String key) {
        Collection<String> variables = getVariables();
        if (variables.isEmpty()) {
            return true;
        }
        Map<String, SValue> values = filterValues.get(key);
        if (values == null) {
            return false;
        }
        for (String variable : variables) {
            if (values.get(variable) == null) {
                return false;
            }
        }
        return true;
    }

    public void clearValues() {
        filterValues.clear();
    }

    /** Adds the conditions, with the key's variable values filled in, to the query's where items. */
    public void assignToQuery(String key, SelectDataQuery query) {
        if (conditions.isEmpty()) {
            return;
        }
        Map<String, SValue> values = filterValues.get(key);
        List<WhereItem> items = new ArrayList<>(query.getWhereItems());
        if (!items.isEmpty()) {
            // Existing items get their own brackets so an OR inside them can't bind to the new
            // group: [A, B] ends as (A AND B) AND (c1 ...).
            items.add(0, new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            items.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        }
        items.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        for (Condition c : conditions) {
            String value = c.value;
            if (c.variable != null) {
                SValue v = values != null ? values.get(c.variable) : null;
                // A variable with no value for the key is compared with an empty string, not left
                // out.
                value = v != null ? v.getTextValue() : "";
            }
            items.add(new WhereItem(c.field, c.condition, value, c.logic));
        }
        items.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        query.setWhereItems(items);
    }
}
