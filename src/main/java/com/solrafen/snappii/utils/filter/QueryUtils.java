/*
 * Builds the pieces of a data query. createQueryForControl makes a select query for a table
 * selection control with its server filter for one key, and whereItemsToJson writes where items as
 * JSON. toSqlWhere and toSqlOrderBy make SQLite WHERE and ORDER BY text with quoted column names.
 * Condition values never go into the SQL text; they are added in order to the args list, to be
 * bound to the ? marks.
 */
package com.solrafen.snappii.utils.filter;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ServerSearchConditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Turns where items and sort options into query text. An item's logic ("AND"/"OR") joins it to
 * the item before it (ignored for the first item of a group); brackets group items.
 */
public class QueryUtils {

    private QueryUtils() {
    }

    public static SelectDataQuery createQueryForControl(TableSelectionControl control, String key) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        ServerSearchConditions conditions = control.getServerSearchOptions();
        if (conditions != null) {
            // The key picks which form instance's variable values fill the conditions.
            conditions.assignToQuery(key, query);
        }
        return query;
    }

    public static JSONArray whereItemsToJson(List<WhereItem> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (WhereItem item : items) {
            JSONObject json = new JSONObject();
            DataField field = item.getField();
            // Bracket items have no field and are written with an empty fieldId.
            json.put("fieldId", field != null ? field.getId() : "");
            json.put("condition", item.getCondition().name());
            json.put("value", item.getValue() != null ? item.getValue() : "");
            json.put("logic", item.getLogic());
            array.put(json);
        }
        return array;
    }

    /** Quotes an identifier for SQLite. */
    public static String column(String name) {
        // Embedded quotes are doubled: a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * SQL condition for the items (values go to args as parameters), or "" when there are none.
     * Items whose field is missing are skipped.
     */
    public static String toSqlWhere(List<WhereItem> items, List<String> args) {
        StringBuilder sql = new StringBuilder();
        for (WhereItem item : items) {
            AdvancedSearchCondition condition = item.getCondition();
            if (condition == AdvancedSearchCondition.RIGHT_BRACKET) {
                // An empty group, or a closing bracket with nothing before it, gets 1, so "()"
                // becomes the always-true "(1)".
                if (sql.length() == 0 || sql.charAt(sql.length() - 1) == '(') {
                    sql.append("1");
                }
                sql.append(")");
                continue;
            }
            String term;
            if (condition == AdvancedSearchCondition.LEFT_BRACKET) {
                term = "(";
            } else {
                DataField field = item.getField();
                if (field == null || field.getId() == null) {
                    // A skipped item takes its logic with it; the next item's logic joins it to
                    // whatever came before.
                    continue;
                }
                term = condition(field, condition, item.getValue(), args);
            }
            // No joiner is added at the start or right after "("; a missing logic reads as "null"
            // and joins with AND. Example: [a equals x, b contains y with OR] gives "a" = ? OR "b"
            // LIKE ? with args [x, %y%].
            if (sql.length() > 0 && sql.charAt(sql.length() - 1) != '(') {
                sql.append("OR".equalsIgnoreCase(String.valueOf(item.getLogic()).trim()) ? " OR " : " AND ");
            }
            sql.append(term);
        }
        return sql.toString();
    }

    private static String condition(DataField field, AdvancedSearchCondition cond, String value, List<String> args) {
        String col = column(field.getId());
        String v = value == null ? "" : value;
        switch (cond) {
            case IS_NULL:
                // IS_NULL adds no argument and also matches empty strings.
                return "(" + col + " IS NULL OR " + col + " = '')";
            case CONTAINS:
                args.add("%" + v + "%");
                return col + " LIKE ?";
            // Any other condition compares for equality.
            default:
                args.add(v);
                return col + " = ?";
        }
    }

    /** ORDER BY list for the checked options ("" when none); numeric fields sort as numbers. */
    public static String toSqlOrderBy(List<SortOption> options, List<DataField> fields) {
        StringBuilder sql = new StringBuilder();
        for (SortOption option : options) {
            if (!option.isChecked() || option.getFieldId() == null) {
                continue;
            }
            boolean numeric = false;
            for (DataField f : fields) {
                // Numeric when any field with this id is numeric; CAST AS REAL makes "10" sort
                // after "9".
                numeric |= option.getFieldId().equals(f.getId()) && f.isNumeric();
            }
            if (sql.length() > 0) {
                sql.append(", ");
            }
            String col = column(option.getFieldId());
            // Example: price (numeric, descending) then name gives CAST("price" AS REAL) DESC,
            // "name" ASC.
            sql.append(numeric ? "CAST(" + col + " AS REAL)" : col).append(option.isDescending() ? " DESC" : " ASC");
        }
        return sql.toString();
    }
}
