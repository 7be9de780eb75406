package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * tan(x): the tangent of x (radians).
 */
public class TanBuiltin extends MonadicOperatorTerm
{
  public TanBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.tan(arg);
  }
}
