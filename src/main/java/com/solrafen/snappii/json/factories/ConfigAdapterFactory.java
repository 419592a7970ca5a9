/*
 * Supplies Gson with custom adapters for a fixed set of configuration types. The adapter is chosen
 * by raw type through an ordered isAssignableFrom chain, so subclasses get their base type's
 * adapter. Created adapters are cached per raw type inside this factory. For any other type it
 * returns null, which tells Gson to try its other factories.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.NavigationSettings;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.themes.NavigationTheme;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.json.adapters.common.NavigationSettingsTypeAdapter;
import com.solrafen.snappii.json.adapters.controls.AdvancedLabelTypeAdapter;
import com.solrafen.snappii.json.adapters.controls.MultiTabTypeAdapter;
import com.solrafen.snappii.json.adapters.primitives.BooleanAdapter;
import com.solrafen.snappii.json.adapters.themes.ColorTypeAdapter;
import com.solrafen.snappii.json.adapters.themes.NavigationThemeTypeAdapter;

import java.util.HashMap;
import java.util.Map;

public class ConfigAdapterFactory implements TypeAdapterFactory {

    /**
     * Keyed by raw class only, so generic variants of one class share an adapter. Null results are
     * not stored, so unsupported types repeat the lookup on each call.
     */
    private Map<Class<?>, TypeAdapter<?>> serializersCache = new HashMap<>();

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        TypeAdapter<T> result;
        if (serializersCache.containsKey(rawType)) {
            // The unchecked cast holds because an entry is only stored under the raw type its
            // adapter was built for.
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
        // boolean.class is assignable only from itself, so this branch covers exactly the
        // primitive and the boxed type.
        if (boolean.class.isAssignableFrom(rawType) || Boolean.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new BooleanAdapter();
        } else if (Color.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new ColorTypeAdapter();
        } else if (AdvancedLabel.class.isAssignableFrom(rawType)) {
            // Only these adapters receive the Gson instance.
            return (TypeAdapter<T>) new AdvancedLabelTypeAdapter(gson);
        } else if (MultiTabControl.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new MultiTabTypeAdapter(gson);
        } else if (NavigationSettings.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new NavigationSettingsTypeAdapter();
        } else if (NavigationTheme.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new NavigationThemeTypeAdapter(gson);
        }
        return null;
    }

}
