/*
 * Gives Gson an adapter for List and ArrayList that tolerates loosely shaped server lists.
 * create() resolves the element type, using Object for a raw List, and wraps that element adapter
 * plus the next list adapter in ListAdapter. Writing goes unchanged to the delegate; reading peeks
 * at the first token to decide whether to delegate, read one element or return an empty list.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists in server replies may come as an array, as a single object (one element) or as an empty
 * string (no elements); all three read into a list.
 */
public class ArrayListAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // Returning null tells Gson this factory skips the type, so other collections such as Set
        // keep Gson's own handling.
        if (raw != List.class && raw != ArrayList.class) {
            return null;
        }
        Type elementType = type.getType() instanceof ParameterizedType
                ? ((ParameterizedType) type.getType()).getActualTypeArguments()[0] : Object.class;
        TypeAdapter<Object> elementAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(elementType));
        // getDelegateAdapter skips this factory and returns the adapter Gson would use next;
        // calling gson.getAdapter here would return this factory's adapter again.
        TypeAdapter<T> listAdapter = gson.getDelegateAdapter(this, type);
        return (TypeAdapter<T>) new ListAdapter(elementAdapter, (TypeAdapter<Object>) listAdapter);
    }

    private static class ListAdapter extends TypeAdapter<Object> {
        private final TypeAdapter<Object> elementAdapter;
        private final TypeAdapter<Object> listAdapter;

        ListAdapter(TypeAdapter<Object> elementAdapter, TypeAdapter<Object> listAdapter) {
            this.elementAdapter = elementAdapter;
            this.listAdapter = listAdapter;
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            listAdapter.write(out, value);
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.BEGIN_ARRAY) {
                return listAdapter.read(in);
            }
            List<Object> list = new ArrayList<>();
            // Any string token is consumed and gives an empty list: "" through this branch, and a
            // non-empty string such as "abc" falls through to the final return with no element.
            if (token == JsonToken.STRING && in.nextString().isEmpty()) {
                return list;
            } else if (token != JsonToken.STRING) {
                // Any other token, an object or a bare number or boolean, is read as one element;
                // e.g. {"id":3} becomes a one-element list.
                list.add(elementAdapter.read(in));
            }
            return list;
        }
    }
}
