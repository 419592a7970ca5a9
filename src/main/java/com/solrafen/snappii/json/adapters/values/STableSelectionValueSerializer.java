/*
 * Serializes a table-selection value in one of two modes. With a condition, the content goes under
 * the whereClause key as {"where": [...]}, parsed from the stored clause text. Without one, it is
 * an array of row objects whose cells are renamed and filtered by the field mappings. A set of
 * control ids, reset for each row, keeps any id from being written twice within one row.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableSelectionValueSerializer extends STableValueBaseSerializer<STableSelectionValue> {

    public STableSelectionValueSerializer(UniversalForm formControl, Gson gson) {
        super(formControl, gson);
    }

    @Override
    protected String getValueTag(STableSelectionValue value) {
        // The key changes only in condition mode; otherwise the inherited tag is used.
        return value.hasCondition() ? "whereClause" : super.getValueTag(value);
    }

    @Override
    public void write(JsonWriter out, STableSelectionValue value) throws IOException {
        // A condition with a blank clause writes nothing at all, not even the control id, so the
        // value is absent from the output.
        if (value.hasCondition() && StringUtils.isBlank(value.getWhereClouse())) {
            return;
        }
        super.write(out, value);
    }

    @Override
    protected void writeValue(JsonWriter out, STableSelectionValue value) throws IOException {
        if (value.hasCondition()) {
            String whereClouse = value.getWhereClouse();
            try {
                JSONObject jsonObject = new JSONObject();
                // The clause text must parse as a JSON array: "[1,2]" becomes {"where":[1,2]},
                // while non-array text throws a JSONException that is rethrown as an IOException.
                jsonObject.put("where", new JSONArray(whereClouse));
                // jsonValue inserts the built text raw, so it appears as nested JSON rather than
                // as a quoted string.
                out.jsonValue(jsonObject.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            out.beginArray();
            // Ids already written in the current row. It is cleared after each row, so the same id
            // can appear again in the next row.
            Set<String> set = new HashSet<>();
            for (SFormValue row : value.getRows()) {
                out.beginObject().name("row");
                out.beginArray();
                for (SValue cell : row.getValues()) {

                    // Only mappings marked for submission take part. A cell whose id is a
                    // mapping's field id is written as a clone made with that mapping's input
                    // field id. A cell whose id already equals an input field id is written
                    // unchanged.
                    for (TableSelectionDataMapping data : value.getFields()) {
                        if (!data.isSubmit()) {
                            continue;
                        }
                        if (data.getFieldId().equals(cell.getControlId())) {
                            SValue cloneSValue = cell.clone(data.getInputFieldId());
                            if (check(set, cloneSValue)) {
                                gson.toJson(cloneSValue, cloneSValue.getClass(), out);
                            }
                        } else if (data.getInputFieldId().equals(cell.getControlId())) {
                            if (check(set, cell)) {
                                gson.toJson(cell, cell.getClass(), out);
                            }
                        }

                    }
                    // After the mappings, the cell is also written under its own id when it is
                    // non-empty and that id is not yet used in this row. The mapped writes above
                    // have no emptiness check.
                    if (!cell.isEmpty() && check(set, cell)) {
                        gson.toJson(cell, cell.getClass(), out);
                    }
                }
                out.endArray();
                out.endObject();
                set.clear();
            }
            out.endArray();
        }
    }

    /**
     * Adds the cell's id to the set and returns true only the first time that id is seen; a repeat
     * returns false and leaves the set unchanged.
     */
    private boolean check(Set<String> set, SValue cell) {
        String id = cell.getControlId();
        boolean result = !set.contains(id);
        if (result) {
            set.add(id);
        }
        return result;
    }

}
