package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * atan(x): the arc tangent of x, in radians.
 */
public class AtanBuiltin extends MonadicOperatorTerm
{
  public AtanBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.atan(arg);
  }
}
