/*
 * Builds a plain SnappiiPage with its title and, when the page JSON has a pdfCanvas object, a
 * canvas sized from its width and height. Unlike the extended parser, it requires formTitle.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.SnappiiPage;

public class SnappiiPageSimpleParser implements SnappiiPageParser {
    @Override
    public SnappiiPage parse(JsonObject page, Gson configGson) {
        SnappiiPage snappiiPage = new SnappiiPage();

        // formTitle is required: page.get returns null for a missing key, and getAsString on it
        // throws.
        String formTitle = page.get("formTitle").getAsString();
        snappiiPage.setTitle(formTitle);

        JsonElement pdfCanvas = page.get("pdfCanvas");
        if (pdfCanvas != null) {
            CanvasSettings pageCanvas = new CanvasSettings();
            // Inside pdfCanvas, width and height must both be present and readable as numbers.
            pageCanvas.setWidth(pdfCanvas.getAsJsonObject().get("width").getAsDouble());
            pageCanvas.setHeight(pdfCanvas.getAsJsonObject().get("height").getAsDouble());
            snappiiPage.setCanvas(pageCanvas);
        }

        return snappiiPage;
    }
}
