/*
 * Writes a whole form as {"data": [...]}. For each value it looks up the value's control in the
 * form definition, applies the submit test, keeps only values whose control is a form input, and
 * hands each kept value back to Gson so the serializer for its concrete type renders it.
 */
package com.solrafen.snappii.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;

public class SFormValueSerializer extends TypeAdapter<SFormValue> {

    private final UniversalForm formControl;
    /**
     * Used to delegate each kept value so it reaches the adapter registered for its runtime class.
     */
    private final Gson gson;

    public SFormValueSerializer(UniversalForm formControl, Gson gson) {
        this.formControl = formControl;
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, SFormValue form) throws IOException {
        out.beginObject().name("data");
        out.beginArray();
        for (SValue value : form.getValues()) {
            String controlId = value.getControlId();
            Control control = formControl.getControlByControlId(controlId);
            if (!shouldSubmitValue(value, control)) {
                continue;
            }
            // A null or non-input control fails this test, so such values are skipped even when
            // they passed the submit test.
            if (control instanceof FormInput) {
                // Passing the runtime class rather than SValue makes Gson pick the adapter for the
                // concrete value type.
                gson.toJson(value, value.getClass(), out);
            }
        }
        out.endArray();
        out.endObject();
    }

    /**
     * Non-empty values are always submitted; an empty one is submitted only when its control is an
     * invisible table-selection control, since && binds before ||.
     */
    private boolean shouldSubmitValue(SValue value, Control control) {
        boolean result = !value.isEmpty();
        result = result || control instanceof TableSelectionControl && control.getControlType() == ControlType.INVISIBLE;
        return result;
    }

    @Override
    public SFormValue read(JsonReader in) throws IOException {
        return null;
    }

}
