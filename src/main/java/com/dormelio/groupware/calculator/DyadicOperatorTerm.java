package com.dormelio.groupware.calculator;

/**
 * An operator of two operands; subclasses supply eval(l, r).
 */
public abstract class DyadicOperatorTerm implements Term
{
  private int precedence;
  private Term left = null;
  private Term right = null;

  public DyadicOperatorTerm(int precedence)
  {
    this.precedence = precedence;
  }

  public abstract double eval(double l, double r);

  public double eval()
  {
    return eval(left.eval(), right.eval());
  }

  public int getOperandCount()
  {
    return 2;
  }

  public int getPrecedence()
  {
    return precedence;
  }

  public void setOperand(Term term)
  {
    // The right-hand operand comes first.
    if (right == null)
      right = term;
    else
      left = term;
  }
}
