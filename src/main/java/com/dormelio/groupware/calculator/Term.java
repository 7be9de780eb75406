package com.dormelio.groupware.calculator;

/**
 * A node of a parsed formula: an operand (no operands of its own) or an operator that takes its
 * operands from FunctionContext once its precedence lets it collapse.
 */
public interface Term
{
  /** @return the value of this term and its operands */
  public double eval();

  /** @return how many operands this term takes (0 for an operand) */
  public int getOperandCount();

  /** @return the binding strength; a higher value binds tighter */
  public int getPrecedence();

  /**
   * Hands the term one of its operands. FunctionContext passes them rightmost first.
   *
   * @param term the operand
   */
  public void setOperand(Term term);
}
