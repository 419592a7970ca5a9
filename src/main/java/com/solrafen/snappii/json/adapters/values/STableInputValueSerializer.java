/*
 * Serializes a table-input value as an array with one {"row": [...]} object per table row. Each
 * non-empty cell is rendered through Gson by its concrete class, so cells use the same per-type
 * serializers as top-level values.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

public class STableInputValueSerializer extends STableValueBaseSerializer<STableInputValue> {

    public STableInputValueSerializer(UniversalForm formControl, Gson gson) {
        super(formControl, gson);
    }

    @Override
    protected void writeValue(JsonWriter out, STableInputValue value) throws IOException {
        out.beginArray();
        for (STableInputValue.TableRow row : value.getTableRow()) {
            out.beginObject().name("row");
            out.beginArray();
            for (SValue cell : row.getRow().getValues()) {
                // Empty cells are left out, so a row whose cells are all empty is written as
                // {"row": []} rather than dropped.
                if (!cell.isEmpty()) {
                    gson.toJson(cell, cell.getClass(), out);
                }
            }
            out.endArray();
            out.endObject();
        }
        out.endArray();
    }

}
