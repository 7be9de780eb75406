package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * sin(x): the sine of x (radians).
 */
public class SinBuiltin extends MonadicOperatorTerm
{
  public SinBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.sin(arg);
  }
}
