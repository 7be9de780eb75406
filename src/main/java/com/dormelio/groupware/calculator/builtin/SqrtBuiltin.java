package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * sqrt(x): the square root of x.
 */
public class SqrtBuiltin extends MonadicOperatorTerm
{
  public SqrtBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.sqrt(arg);
  }
}
