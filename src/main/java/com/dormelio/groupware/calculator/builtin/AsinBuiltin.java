package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * asin(x): the arc sine of x, in radians.
 */
public class AsinBuiltin extends MonadicOperatorTerm
{
  public AsinBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.asin(arg);
  }
}
