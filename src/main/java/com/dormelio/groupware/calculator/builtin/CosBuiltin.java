package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * cos(x): the cosine of x (radians).
 */
public class CosBuiltin extends MonadicOperatorTerm
{
  public CosBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.cos(arg);
  }
}
