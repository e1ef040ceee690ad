package com.solrafen.snappii.config.controls;

/**
 * Position and size of a control on its page, in pixels: the config gives them in design units and
 * {@link com.solrafen.snappii.config.Config#parse} scales them to the screen.
 */
public class SnappiiFrame {

    private final double left;
    private final double top;
    private final double width;
    private final double height;

    public SnappiiFrame(double width, double height) {
        this(0, 0, width, height);
    }

    public SnappiiFrame(double left, double top, double width, double height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "{" + left + "," + top + "," + width + "x" + height + "}";
    }
}
