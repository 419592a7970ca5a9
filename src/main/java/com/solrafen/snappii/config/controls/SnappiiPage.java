package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.CanvasSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of a form or container: a title, its controls and, for PDF forms, the page canvas.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class SnappiiPage implements Serializable {
    private String title;
    private CanvasSettings canvas;
    private List<Control> controls = new ArrayList<>();
}
