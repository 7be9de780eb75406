package com.dormelio.groupware.calculator;

import java.text.ParseException;

/**
 * What a graph shows: two formulas (slots 0 and 1), the area of the plane, the grid spacing and
 * an optional mark. Its changes are reported to property listeners as "coordSpace", "function",
 * "gridSpacing" and "mark".
 */
public interface CalculatorContext
{
  public CoordSpace getCoordSpace();

  public void setCoordSpace(CoordSpace space);

  /** @return the parsed formula of the slot, with the variable "x", or null if it has none */
  public Function getFunction(int index);

  /** @return the formula text of the slot; empty if it has none */
  public String getFunctionName(int index);

  /**
   * Sets the formula of a slot; blank text clears it.
   *
   * @throws ParseException with the parser's message if the text is not a formula
   */
  public void setFunctionName(int index, String name) throws ParseException;

  /** @return the grid spacing in graph units; 0 or less for no grid */
  public double getGridSpacing();

  public void setGridSpacing(double spacing);

  /** @return whether this user may change the context */
  public boolean isWritable();

  /** Marks a point, or clears the mark when given null. */
  public void setMark(CoordPair mark);
}
