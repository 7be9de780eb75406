package com.dormelio.compatibility;

import java.awt.Point;

/**
 * Plane geometry helpers.
 */
public class Geometry
{
    /** All members are static. */
    private Geometry()
    {
    }

    /**
     * @return the distance between two points
     */
    public static double getDistance(Point a, Point b)
    {
        return a.distance(b);
    }
}
