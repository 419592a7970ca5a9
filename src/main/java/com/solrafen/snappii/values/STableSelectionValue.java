/*
 * Holds a table's selected rows as forms, each paired by position with an integer item hash code
 * in a parallel list. Every add, set and remove changes both lists at the same index, so they stay
 * the same length. The field mappings decide which cells go into the JSON values array, while
 * whereClouse and hasCondition are only stored for callers.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.TableSelectionDataMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents table's data
 *
 */
public class STableSelectionValue extends STableValueBase implements Serializable {

    private ArrayList<SFormValue> rows = new ArrayList<>();
    /**
     * Parallel to rows: itemsHashCode.get(i) belongs to rows.get(i), and rows added without a code
     * get 0.
     */
    private ArrayList<Integer> itemsHashCode = new ArrayList<>();
    private String whereClouse;
    private List<TableSelectionDataMapping> fields;
    private boolean hasCondition;

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(STableSelectionValue other) {
        super.copyTo(other);

        // ArrayList.clone is shallow, so the clone gets its own lists but shares the row forms
        // with this value.
        other.rows = (ArrayList<SFormValue>) this.rows.clone();
        other.itemsHashCode = (ArrayList<Integer>) this.itemsHashCode.clone();
        other.whereClouse = this.whereClouse;
        other.fields = this.fields;
        other.hasCondition = this.hasCondition;
    }

    public STableSelectionValue() {
        this("");
    }

    @Override
    public void clear() {
        rows.clear();
        itemsHashCode.clear();
    }

    @Override
    public List<SFormValue> getRows() {
        // Returns a shallow copy, so adding to or removing from the result does not change this
        // table.
        return (ArrayList<SFormValue>) rows.clone();
    }

    public List<Integer> getItemsHashCodes() {
        return (ArrayList<Integer>) itemsHashCode.clone();
    }

    @Override
    public void add(SFormValue newRow) {
        add(newRow, 0);
    }

    public void add(SFormValue newRow, int itemHashCode) {
        rows.add(newRow);
        itemsHashCode.add(itemHashCode);
    }

    @Override
    public void set(int position, SFormValue newRow) {
        set(position, newRow, 0);
    }

    public void set(int position, SFormValue newRow, int itemHashCode) {
        rows.set(position, newRow);
        itemsHashCode.set(position, itemHashCode);
    }

    @Override
    public void remove(int position) {
        rows.remove(position);
        // remove(int) on a List<Integer> removes by index, which keeps both lists aligned.
        itemsHashCode.remove(position);
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONArray valuesArray;
        try{
            valuesArray = new JSONArray();

            for (SFormValue row : getRows()) {
                JSONObject rowObject = new JSONObject();
                JSONArray rowArray = new JSONArray();
                for (SValue cell : row.getValues()) {
                    // For each cell, every submitted mapping is checked: a cell whose id is the
                    // mapping's field id is written under the input field id, while a cell already
                    // named by the input field id is written as is. A cell that matches several
                    // mappings is written once per match.
                    for (TableSelectionDataMapping data : getFields()) {
                        if (data.isSubmit()){
                            if (data.getFieldId().equals(cell.getControlId())){
                                JSONObject cellJson = cell.clone(data.getInputFieldId()).toJson();
                                rowArray.put(cellJson);
                            }else if (data.getInputFieldId().equals(cell.getControlId())){
                                JSONObject cellJson = cell.toJson();
                                rowArray.put(cellJson);
                            }
                        }
                    }
                }
                rowObject.put("row", rowArray);
                valuesArray.put(rowObject);
            }
        }catch (Exception e){
            // Any error, such as a null field list when rows exist, leaves an empty values array
            // instead of throwing.
            valuesArray = new JSONArray();
        }

        jsonObject.put("values", valuesArray);
    }

    public void removeWithItemHashCode(int hashCode) {
        // Only the first row with this hash code is removed, and an unknown code changes nothing;
        // rows added without a code all share 0.
        int index = itemsHashCode.indexOf(hashCode);
        if (index != -1) {
            this.itemsHashCode.remove(index);
            this.rows.remove(index);
        }
    }

    @Override
    public STableSelectionValue clone(String newControlId) {
        STableSelectionValue cloned = new STableSelectionValue();

        copyTo(cloned);

        cloned.setControlId(newControlId);

        return cloned;
    }

    public String getWhereClouse() {
        return whereClouse;
    }

    public void setWhereClouse(String query) {
        this.whereClouse = query;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public void setFields(List<TableSelectionDataMapping> fields) {
        this.fields = fields;
    }

    public boolean hasCondition() {
        return hasCondition;
    }

    public void setHasCondition(boolean hasCondition) {
        this.hasCondition = hasCondition;
    }
}
