/*
 * Builds an ExpandedSnappiiPage from a page's JSON, copying the id, title, background color and
 * icon only when each key is present and leaving the rest unset. The show/hide formula from Config
 * is attached whether or not any other key exists. The background color is decoded through the
 * supplied Gson, so any adapters registered on it apply.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.themes.common.Color;

public class SnappiiPageExtendedParser implements SnappiiPageParser {

    @Override
    public SnappiiPage parse(JsonObject page, Gson configGson) {
        ExpandedSnappiiPage snappiiPage;
        snappiiPage = new ExpandedSnappiiPage();
        if (page.has("controlId")) {
            String pageId = page.get("controlId").getAsString();
            snappiiPage.setPageId(pageId);
        }
        if (page.has("formTitle")) {
            String formTitle = page.get("formTitle").getAsString();
            snappiiPage.setTitle(formTitle);
        }
        if (page.has("backgroundColor")) {
            JsonElement jsonElement = page.get("backgroundColor");
            // Decoded with the passed configGson rather than a fresh Gson, so Color uses the
            // config's own adapters.
            Color color = configGson.fromJson(jsonElement, Color.class);
            snappiiPage.setBackgroundColor(color);
        }
        if (page.has("icon")) {
            String icon = page.get("icon").getAsString();
            snappiiPage.setIcon(icon);
        }
        Formula formula = Config.parseShowHideFormula(page);
        snappiiPage.setShowingFormula(formula);

        return snappiiPage;
    }

}
