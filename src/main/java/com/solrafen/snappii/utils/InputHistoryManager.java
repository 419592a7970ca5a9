/*
 * Keeps each control's input history as a JSON string list in the "input_history" preferences,
 * keyed by control id. Every call reloads the list, changes it and writes it back, so nothing is
 * cached between calls.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.HasInputHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts entered into each input (by control id), newest first, kept in the preferences.
 */
public class InputHistoryManager {
    private static final String PREFS = "input_history";
    private static final int MAX_ITEMS = 20;

    public static void setInputHistory(String controlId, HasInputHistory view) {
        view.setInputHistory(load(controlId));
    }

    public static void addToHistory(String controlId, String text) {
        List<String> history = load(controlId);
        // Removing the text first moves a repeated entry to the front instead of storing it twice.
        // Past 20 items the oldest are dropped, so a new text added to a full list discards the
        // 20th.
        history.remove(text);
        history.add(0, text);
        while (history.size() > MAX_ITEMS) {
            history.remove(history.size() - 1);
        }
        prefs().edit().putString(controlId, new Gson().toJson(history)).apply();
    }

    public static void removeFromHistory(String controlId, String text) {
        List<String> history = load(controlId);
        history.remove(text);
        prefs().edit().putString(controlId, new Gson().toJson(history)).apply();
    }

    private static List<String> load(String controlId) {
        String json = prefs().getString(controlId, null);
        List<String> history = json == null ? null
                : new Gson().<List<String>>fromJson(json, new TypeToken<List<String>>() {
        }.getType());
        // A missing key or a stored null both give an empty list that callers can change.
        return history == null ? new ArrayList<String>() : history;
    }

    private static SharedPreferences prefs() {
        return SnappiiApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
