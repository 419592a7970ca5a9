/*
 * Supplies one lenient Gson adapter for both boolean and Boolean fields. create() claims only
 * those two types and records whether the field is primitive, which decides what a JSON null
 * becomes. Reading maps JSON booleans, integers and strings to a Boolean; writing emits a JSON
 * boolean.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The server writes booleans as true/false, "True"/"False" or 0/1; all of them read into boolean
 * fields.
 */
public class SnappiiApiAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        if (raw != boolean.class && raw != Boolean.class) {
            return null;
        }
        return (TypeAdapter<T>) new BooleanAdapter(raw == boolean.class);
    }

    private static class BooleanAdapter extends TypeAdapter<Boolean> {
        private final boolean primitive;

        BooleanAdapter(boolean primitive) {
            this.primitive = primitive;
        }

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            out.value(value);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            switch (token) {
                case NULL:
                    in.nextNull();
                    // A primitive field can't hold null, so null reads as false there, while a
                    // Boolean field stays null.
                    return primitive ? Boolean.FALSE : null;
                case BOOLEAN:
                    return in.nextBoolean();
                case NUMBER:
                    // Any nonzero integer is true: 0 gives false, 1 and 2 give true.
                    return in.nextInt() != 0;
                case STRING:
                    String s = in.nextString();
                    // Case is ignored only for "true"; "1" must match exactly, so "TRUE" and "1"
                    // give true while "yes", "0" or " 1" give false.
                    return "true".equalsIgnoreCase(s) || "1".equals(s);
                default:
                    // Arrays and objects are rejected with an exception rather than read as false.
                    throw new JsonParseException("Expected a boolean but was " + token);
            }
        }
    }
}
