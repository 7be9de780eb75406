package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * acos(x): the arc cosine of x, in radians.
 */
public class AcosBuiltin extends MonadicOperatorTerm
{
  public AcosBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.acos(arg);
  }
}
