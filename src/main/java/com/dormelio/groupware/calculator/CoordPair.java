package com.dormelio.groupware.calculator;

/**
 * A point of the graph's plane, in graph units.
 */
public class CoordPair
{
  private double x;
  private double y;

  public CoordPair(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }
}
