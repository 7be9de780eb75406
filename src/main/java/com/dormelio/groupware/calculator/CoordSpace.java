package com.dormelio.groupware.calculator;

/**
 * The area of the plane a graph shows: an x range and a y range, in graph units. Each range is
 * kept lower bound first, whichever order the bounds are given in.
 */
public class CoordSpace
{
  private double minX;
  private double maxX;
  private double minY;
  private double maxY;

  public CoordSpace(double minX, double maxX, double minY, double maxY)
  {
    this.minX = Math.min(minX, maxX);
    this.maxX = Math.max(minX, maxX);
    this.minY = Math.min(minY, maxY);
    this.maxY = Math.max(minY, maxY);
  }

  public double getMinX()
  {
    return minX;
  }

  public double getMaxX()
  {
    return maxX;
  }

  public double getMinY()
  {
    return minY;
  }

  public double getMaxY()
  {
    return maxY;
  }

  public double getXRange()
  {
    return maxX - minX;
  }

  public double getYRange()
  {
    return maxY - minY;
  }
}
