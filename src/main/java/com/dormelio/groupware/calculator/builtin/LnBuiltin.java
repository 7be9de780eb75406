package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * ln(x): the natural logarithm of x.
 */
public class LnBuiltin extends MonadicOperatorTerm
{
  public LnBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.log(arg);
  }
}
