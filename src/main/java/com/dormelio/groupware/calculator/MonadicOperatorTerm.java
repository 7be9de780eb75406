package com.dormelio.groupware.calculator;

/**
 * An operator of one operand (unary minus, the builtin functions); subclasses supply eval(arg).
 */
public abstract class MonadicOperatorTerm implements Term
{
  private int precedence;
  private Term operand = null;

  public MonadicOperatorTerm(int precedence)
  {
    this.precedence = precedence;
  }

  public abstract double eval(double arg);

  public double eval()
  {
    return eval(operand.eval());
  }

  public int getOperandCount()
  {
    return 1;
  }

  public int getPrecedence()
  {
    return precedence;
  }

  public void setOperand(Term term)
  {
    operand = term;
  }
}
