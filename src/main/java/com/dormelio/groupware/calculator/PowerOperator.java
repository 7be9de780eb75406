package com.dormelio.groupware.calculator;

/**
 * The "^" operator. It binds tighter than unary minus (3), so "-x^2" is -(x^2), and looser than
 * the builtin functions, so "sin(x)^2" is (sin(x))^2.
 */
public class PowerOperator extends DyadicOperatorTerm
{
  public PowerOperator()
  {
    super(4);
  }

  public double eval(double l, double r)
  {
    return Math.pow(l, r);
  }
}
