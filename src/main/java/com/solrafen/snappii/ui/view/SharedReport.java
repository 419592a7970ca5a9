package com.solrafen.snappii.ui.view;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A report the server made from a submitted form (an element of "report" in the submit reply).
 */
public class SharedReport implements Serializable {

    /** What to do with a downloaded report. */
    public enum Action {
        SAVE
    }

    @SerializedName("url") public String url;
    @SerializedName("name") public String name;
    @SerializedName("type") public String type;
    /** The control id of the submitted form; set by the submit task. */
    public String formId;
}
