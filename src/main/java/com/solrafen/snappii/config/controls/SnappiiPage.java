package com.solrafen.snappii.config.controls;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solrafen.snappii.config.CanvasSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a form or container: a title, its controls and, for PDF forms, the page canvas.
 * The class travels in Jackson JSON, so a stored form keeps its tab pages.
 */
@SuppressWarnings("serial")
@Getter
@Setter
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class", defaultImpl = SnappiiPage.class)
public class SnappiiPage implements Serializable {
    private String title;
    private CanvasSettings canvas;
    private List<Control> controls = new ArrayList<>();
}
