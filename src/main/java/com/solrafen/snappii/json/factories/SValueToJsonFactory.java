/*
 * Maps value classes to their serializers, each built with the shared form definition. The table
 * and form serializers also receive the Gson instance that is calling this factory and render
 * nested values through it, so those values come back here and get the adapter for their own
 * concrete class. Adapters are cached per raw type. Unmatched types yield null, so Gson falls back
 * to its other factories.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.json.adapters.values.SBooleanValueSerializer;
import com.solrafen.snappii.json.adapters.values.SCodeValueSerializer;
import com.solrafen.snappii.json.adapters.values.SFileValueSerializer;
import com.solrafen.snappii.json.adapters.values.SFormValueSerializer;
import com.solrafen.snappii.json.adapters.values.SLocationValueSerializer;
import com.solrafen.snappii.json.adapters.values.STableInputValueSerializer;
import com.solrafen.snappii.json.adapters.values.STableSelectionValueSerializer;
import com.solrafen.snappii.json.adapters.values.SValueSerializer;
import com.solrafen.snappii.json.adapters.values.SVideoValueSerializer;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.util.HashMap;
import java.util.Map;

public class SValueToJsonFactory implements TypeAdapterFactory {

    /**
     * Keyed by raw class, so two type tokens with the same raw class share one adapter; null
     * results are not cached.
     */
    private Map<Class<?>, TypeAdapter<?>> serializersCache = new HashMap<>();
    /**
     * Form definition passed to every serializer this factory creates.
     */
    private final UniversalForm formControl;

    public SValueToJsonFactory(UniversalForm formControl) {
        this.formControl = formControl;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();

        TypeAdapter<T> result;
        if (serializersCache.containsKey(rawType)) {
            result = (TypeAdapter<T>) serializersCache.get(rawType);
        } else {
            result = getTypeAdapter(gson, rawType);
            if (result != null) {
                serializersCache.put(rawType, result);
            }
        }
        return result;
    }

    private <T> TypeAdapter<T> getTypeAdapter(Gson gson, Class<?> rawType) {
        // Order matters: isAssignableFrom also accepts subclasses and the first matching branch
        // wins, so the specific value types are tested before the general SValue branch at the
        // end.
        if (SCodeValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SCodeValueSerializer(formControl);
        } else if (SLocationValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SLocationValueSerializer(formControl);
        } else if (SVideoValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SVideoValueSerializer(formControl);
        } else if (STableInputValue.class.isAssignableFrom(rawType)) {
            // These serializers get Gson so their nested cells can be delegated back through it.
            return (TypeAdapter<T>) new STableInputValueSerializer(formControl, gson);
        } else if (STableSelectionValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new STableSelectionValueSerializer(formControl, gson);
        } else if (SBooleanValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SBooleanValueSerializer(formControl);
        } else if (SFileValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SFileValueSerializer(formControl);
        } else if (SFormValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SFormValueSerializer(formControl, gson);
        } else if (SValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SValueSerializer(formControl);
        }
        // For non-SValue types, null lets Gson use another factory or its default adapter.
        return null;
    }

}
