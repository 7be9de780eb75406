/*
 * Keeps a fixed double-precision point and rounds it to a whole-pixel AWT point.
 */
package com.dormelio.groupware.whiteboard.dataModel;

/**
 * A point in double precision.
 */
public class DPoint
{
    private double x;
    private double y;

    public DPoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    /**
     * Halves round up: (2.5, -2.5) gives (3, -2).
     */
    public java.awt.Point getIntLocation() { return new java.awt.Point((int)Math.round(x), (int)Math.round(y)); }
}
