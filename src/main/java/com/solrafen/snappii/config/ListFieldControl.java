package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A cell of a list row: a "Label" showing the item field named by text, or an "Image" loaded from
 * the item field named by url, placed in frame.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ListFieldControl implements Serializable {
    private String controlType;
    private SnappiiFrame frame;
    private String text;
    private String fontSize;
    private String url;
}
