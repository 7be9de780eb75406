package com.dormelio.groupware.calculator;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.ParseException;

/**
 * The calculator context of this user alone: it starts with no formulas, the area -5..5 by -5..5
 * and a grid of 1, and is always writable. Formula 0 draws in blue and formula 1 in red unless
 * told otherwise. Changes are fired with this context as the source.
 */
public class LocalCalculatorContext implements CalculatorContext
{
  /** The variable of every formula. */
  private static final String[] VARIABLES = { "x" };

  private PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private CoordSpace space = new CoordSpace(-5.0, 5.0, -5.0, 5.0);
  private String[] names = { "", "" };
  private Function[] functions = new Function[2];
  private Color[] colors = { Color.blue, Color.red };
  private double gridSpacing = 1.0;
  private CoordPair mark = null;

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    changes.addPropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String name, PropertyChangeListener l)
  {
    changes.addPropertyChangeListener(name, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    changes.removePropertyChangeListener(l);
  }

  public CoordSpace getCoordSpace()
  {
    return space;
  }

  /**
   * Sets the area shown. An area with an empty or unbounded range is ignored, so the context
   * keeps the one it has.
   */
  public void setCoordSpace(CoordSpace space)
  {
    double w = space.getXRange();
    double h = space.getYRange();

    if (!(w > 0.0 && h > 0.0) || Double.isInfinite(w) || Double.isInfinite(h))
      return;

    CoordSpace old = this.space;
    this.space = space;
    changes.firePropertyChange("coordSpace", old, space);
  }

  public Function getFunction(int index)
  {
    return functions[index];
  }

  public String getFunctionName(int index)
  {
    return names[index];
  }

  public void setFunctionName(int index, String name)
      throws ParseException
  {
    String text = (name == null) ? "" : name.trim();
    // Parsed before anything changes, so a formula that does not parse leaves the slot as it was.
    Function f = (text.length() == 0) ? null : new Function(text, VARIABLES);
    String old = names[index];

    names[index] = text;
    functions[index] = f;
    changes.firePropertyChange("function", old, text);
  }

  public Color getFunctionColor(int index)
  {
    return colors[index];
  }

  public void setFunctionColor(int index, Color color)
  {
    Color old = colors[index];
    colors[index] = color;
    changes.firePropertyChange("functionColor", old, color);
  }

  public double getGridSpacing()
  {
    return gridSpacing;
  }

  public void setGridSpacing(double spacing)
  {
    double old = gridSpacing;
    gridSpacing = spacing;
    changes.firePropertyChange("gridSpacing", new Double(old), new Double(spacing));
  }

  public boolean isWritable()
  {
    return true;
  }

  public CoordPair getMark()
  {
    return mark;
  }

  public void setMark(CoordPair mark)
  {
    CoordPair old = this.mark;
    this.mark = mark;
    changes.firePropertyChange("mark", old, mark);
  }
}
