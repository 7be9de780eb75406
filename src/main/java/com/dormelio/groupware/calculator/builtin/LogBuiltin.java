package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * log(x): the base 10 logarithm of x.
 */
public class LogBuiltin extends MonadicOperatorTerm
{
  public LogBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.log10(arg);
  }
}
