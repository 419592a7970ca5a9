/*
 * Turns one page's JSON object into a SnappiiPage, using the Gson that reads the config.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.SnappiiPage;

public interface SnappiiPageParser {
    SnappiiPage parse(JsonObject page, Gson configGson);
}
