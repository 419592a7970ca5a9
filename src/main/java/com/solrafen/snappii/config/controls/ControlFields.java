package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.json.factories.ConfigAdapterFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Reads a control's own attributes from its JSON: each key is the name of a field the control
 * class declares. Values go through the config adapters (lenient booleans, colours); enums match
 * their names in any case; a FieldId or a Formula may be given as a plain string, and an int
 * colour as a colour string.
 */
final class ControlFields {
    private static final String TAG = ControlFields.class.getSimpleName();
    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).create();

    private ControlFields() {
    }

    /**
     * The attributes every form input shares: FormInput's rules plus its parameter name.
     */
    static void readInput(JsonObject json, FormInput input) {
        if (json == null) {
            return;
        }
        FormInput.parseFromJson(json, input);
        if (json.has("parameterName") && json.get("parameterName").isJsonPrimitive()) {
            input.setParameterName(json.get("parameterName").getAsString());
        }
    }

    static void read(JsonObject json, Object target, Class<?> declaring) {
        if (json == null) {
            return;
        }
        for (Field field : declaring.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            JsonElement value = json.get(field.getName());
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || value == null || value.isJsonNull()
                    || holdsControls(field)) {
                continue;
            }
            try {
                Object converted = convert(value, field);
                if (converted != null || !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(target, converted);
                }
            } catch (Exception e) {
                Log.w(TAG, declaring.getSimpleName() + "." + field.getName() + " not read: " + e.getMessage());
            }
        }
    }

    /**
     * Child controls are the config parser's to read.
     */
    private static boolean holdsControls(Field field) {
        Type type = field.getGenericType();
        return Control.class.isAssignableFrom(field.getType()) || type instanceof ParameterizedType
                && Arrays.asList(((ParameterizedType) type).getActualTypeArguments()).contains(Control.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(JsonElement value, Field field) {
        Class<?> type = field.getType();
        if (type == FieldId.class) {
            return FieldId.fromString(value.getAsString());
        }
        if (type == Formula.class && value.isJsonPrimitive()) {
            return new Formula(value.getAsString());
        }
        if (type == int.class && field.getName().toLowerCase(java.util.Locale.US).endsWith("color")) {
            return Color.valueOf(GSON.fromJson(value, Color.class), 0);
        }
        if (type == DataType.class) {
            return DataType.resolveType(value.getAsString());
        }
        if (type.isEnum()) {
            String name = value.getAsString().trim().replace(' ', '_').replace('-', '_');
            for (Object constant : type.getEnumConstants()) {
                if (((Enum) constant).name().equalsIgnoreCase(name)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("unknown value " + value);
        }
        return GSON.fromJson(value, field.getGenericType());
    }
}
