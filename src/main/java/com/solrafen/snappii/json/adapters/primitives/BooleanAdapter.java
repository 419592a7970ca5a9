/*
 * A lenient Gson adapter for Boolean. It reads JSON booleans, numbers, strings and null, and it
 * writes a plain boolean or null.
 */
package com.solrafen.snappii.json.adapters.primitives;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BooleanAdapter extends TypeAdapter<Boolean> {
    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {

            case BOOLEAN:
                return in.nextBoolean();

            case STRING:
                String raw = in.nextString();
                // A string is true only for "1" or "true" in any letter case. "yes", "0" and ""
                // are all false.
                return raw.equalsIgnoreCase("1") || raw.equalsIgnoreCase("true");

            case NUMBER:
                // Any nonzero integer is true, for example 2 or -1. A fraction such as 0.5 makes
                // nextInt throw.
                return in.nextInt() != 0;

            case NULL:
                in.nextNull();
                return null;

            default:
                // Objects and arrays end here with an exception.
                throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + token);
        }
    }
}
