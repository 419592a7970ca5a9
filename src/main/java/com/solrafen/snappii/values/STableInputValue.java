/*
 * Keeps a table input's rows as TableRow entries, each pairing a row's form value with whether it
 * came from a table selection and that item's hash. Rows added through add start unflagged with
 * hash zero, while addRowFromTableSelection flags them, so clearRowsFromTableSelection drops only
 * those and keeps rows entered directly. Emptiness follows the row list rather than the inherited
 * flag, and serialization writes each row's non-empty cells.
 */
package com.solrafen.snappii.values;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of a table input; rows that came from a table selection keep the selected item's hash.
 */
public class STableInputValue extends STableValueBase {

    private ArrayList<TableRow> rows = new ArrayList<>();

    public STableInputValue() {
        this("");
    }

    public STableInputValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(STableInputValue other) {
        super.copyTo(other);
        other.rows = new ArrayList<>();
        for (TableRow row : rows) {
            // Each row's form value is cloned under its own control id, so the copy's rows can
            // change without touching these.
            other.rows.add(new TableRow(row.row.clone(row.row.getControlId()), row.fromTableSelection, row.itemHashCode));
        }
    }

    @Override
    public STableInputValue clone(String newControlId) {
        STableInputValue cloned = new STableInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    /** A table is empty while it has no rows. */
    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public List<TableRow> getTableRow() {
        // Returns a copy of the list, so removing from it leaves the table unchanged; the TableRow
        // objects themselves are shared.
        return new ArrayList<>(rows);
    }

    @Override
    public void clear() {
        rows.clear();
    }

    @Override
    public List<SFormValue> getRows() {
        List<SFormValue> result = new ArrayList<>();
        for (TableRow row : rows) {
            result.add(row.row);
        }
        return result;
    }

    @Override
    public void add(SFormValue newRow) {
        rows.add(new TableRow(newRow, false, 0));
    }

    @Override
    public void set(int position, SFormValue newRow) {
        TableRow old = rows.get(position);
        // Replacing a row keeps its origin flag and hash, so a selected row stays removable by
        // clearRowsFromTableSelection; an out-of-range position throws.
        rows.set(position, new TableRow(newRow, old.fromTableSelection, old.itemHashCode));
    }

    @Override
    public void remove(int position) {
        rows.remove(position);
    }

    public void addRowFromTableSelection(SFormValue row, int itemHashCode) {
        rows.add(new TableRow(row, true, itemHashCode));
    }

    public void clearRowsFromTableSelection() {
        // Removes through the iterator, because removing from the list inside a for-each loop
        // would throw a concurrent modification error.
        Iterator<TableRow> it = rows.iterator();
        while (it.hasNext()) {
            if (it.next().fromTableSelection) {
                it.remove();
            }
        }
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONArray array = new JSONArray();
        for (TableRow row : rows) {
            JSONArray cells = new JSONArray();
            for (SValue cell : row.row.getValues()) {
                // Cells flagged empty are left out, so a row whose cells are all empty is written
                // as {"row": []}.
                if (!cell.isEmpty()) {
                    cells.put(cell.toJson());
                }
            }
            array.put(new JSONObject().put("row", cells));
        }
        jsonObject.put("value", array);
    }

    public static class TableRow implements Serializable {
        private final SFormValue row;
        private final boolean fromTableSelection;
        private final int itemHashCode;

        TableRow(SFormValue row, boolean fromTableSelection, int itemHashCode) {
            this.row = row;
            this.fromTableSelection = fromTableSelection;
            this.itemHashCode = itemHashCode;
        }

        public SFormValue getRow() {
            return row;
        }
    }
}
