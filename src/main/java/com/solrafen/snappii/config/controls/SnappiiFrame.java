package com.solrafen.snappii.config.controls;

import java.io.Serializable;

/**
 * Position and size of a control in design units; -1 as width or height means fill the parent.
 */
@SuppressWarnings("serial")
public class SnappiiFrame implements Serializable {
    private double top;
    private double left;
    private double width;
    private double height;

    public SnappiiFrame() {
    }

    public SnappiiFrame(double top, double left, double width, double height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public double getTop() {
        return top;
    }

    public double getLeft() {
        return left;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
