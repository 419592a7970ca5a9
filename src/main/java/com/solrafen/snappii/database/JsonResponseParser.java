/*
 * Reads server replies given as JSON text. The url and report readers first unwrap the top-level
 * "response" object. Reviews are bound from the whole text with a shared Gson that has the
 * project's list and API adapter factories registered.
 */
package com.solrafen.snappii.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.json.factories.ArrayListAdapterFactory;
import com.solrafen.snappii.json.factories.SnappiiApiAdapterFactory;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.ui.view.SharedReport;

import java.util.ArrayList;
import java.util.List;

/** Reads server replies that callers get as text: {"response":{"result","url","report":[...]}}. */
public final class JsonResponseParser {
    /**
     * Shared, built once. The adapter factories change how lists and API types are read.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new ArrayListAdapterFactory())
            .registerTypeAdapterFactory(new SnappiiApiAdapterFactory())
            .create();

    private JsonResponseParser() {
    }

    public static String parseUrlFromPdfSubmitResult(String json) {
        JsonObject response = response(json);
        // Returns null when the reply has no "url".
        return response.has("url") ? response.get("url").getAsString() : null;
    }

    public static List<SharedReport> parseShareReportResponse(String json) {
        JsonObject response = response(json);
        List<SharedReport> reports = response.has("report")
                ? GSON.<List<SharedReport>>fromJson(response.get("report"), new TypeToken<List<SharedReport>>() {
                }.getType())
                : null;
        // A missing "report", or one that Gson reads as null, gives an empty list, so callers
        // never get null.
        return reports != null ? reports : new ArrayList<SharedReport>();
    }

    public static BusinessReviews parseReviews(String json) {
        // Binds the whole text, not the "response" member.
        return GSON.fromJson(json, BusinessReviews.class);
    }

    private static JsonObject response(String json) {
        // Expects a top-level JSON object that has a "response" object member.
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("response");
    }
}
