package com.dormelio.groupware.calculator;

/**
 * A constant operand, such as a number written in the formula.
 */
public class LiteralTerm implements Term
{
  private double value;

  public LiteralTerm(double value)
  {
    this.value = value;
  }

  public double eval()
  {
    return value;
  }

  public int getOperandCount()
  {
    return 0;
  }

  public int getPrecedence()
  {
    return 0;
  }

  public void setOperand(Term term)
  {
  }
}
