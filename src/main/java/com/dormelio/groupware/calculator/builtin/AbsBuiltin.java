package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * abs(x): the absolute value of x.
 */
public class AbsBuiltin extends MonadicOperatorTerm
{
  public AbsBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.abs(arg);
  }
}
