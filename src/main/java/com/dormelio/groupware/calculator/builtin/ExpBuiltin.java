package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.MonadicOperatorTerm;

/**
 * exp(x): e to the power x.
 */
public class ExpBuiltin extends MonadicOperatorTerm
{
  public ExpBuiltin()
  {
    super(5);
  }

  public double eval(double arg)
  {
    return Math.exp(arg);
  }
}
