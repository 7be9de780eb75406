package com.dormelio.groupware.calculator;

import java.util.Map;

/**
 * An operand that reads its value from the variable map of its Function on each evaluation.
 */
public class VariableTerm implements Term
{
  private Map vars;
  private String name;

  public VariableTerm(Map vars, String name)
  {
    this.vars = vars;
    this.name = name;
  }

  public double eval()
  {
    return ((Double)vars.get(name)).doubleValue();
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
