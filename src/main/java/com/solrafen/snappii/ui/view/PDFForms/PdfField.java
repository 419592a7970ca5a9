package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.Serializable;

/**
 * One field of a fillable PDF: where it is (page and frame in page units) and its value (text, or
 * an image path or URL).
 */
@SuppressWarnings("serial")
public class PdfField implements Serializable {
    public String name;
    public FieldType itemType;
    public String value;
    public int page;
    public double left;
    public double top;
    public double width;
    public double height;

    public JsonElement toJson() {
        return new Gson().toJsonTree(this);
    }
}
