/*
 * Builds a Term tree from infix input using two stacks, one of pending operators and one of
 * finished operands. Function pushes terms in input order; when a binary operator arrives,
 * pushOperator first collapses any stacked operators of higher or equal precedence. getTree then
 * collapses the rest and returns the single remaining operand.
 */
package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;
import java.util.LinkedList;

import java.text.ParseException;

/**
 * A container supporting tree construction from traditional infix expressions.
 *
 * ParseException is thrown by getTree(), collapse() and pushOperator(), but not by pushOperand().
 */

class FunctionContext
{
  private I18n i18n = new I18n(this);
  private LinkedList operators = new LinkedList();
  private LinkedList operands = new LinkedList();

  public Term getTree()
      throws ParseException
  {
    collapse(-1);

    if (! operators.isEmpty())
    {
      throw new ParseException(i18n.getString("Function.missingOperator"),0);
    }
    else if (operands.size() == 0)
      throw new ParseException(i18n.getString("Function.nullExpression"),0);

    else if (operands.size() > 1)
      throw new ParseException(i18n.getString("Function.operatorMissing"),0);

    return (Term)operands.getLast();
  }

  public void pushOperand(Term term)
  {
    operands.addLast(term);
  }

  public void pushOperator(Term term)
      throws ParseException
  {
    // Only operators with more than one operand trigger a collapse, so unary minus and builtins
    // are always stacked. Equal precedence collapses too, which makes 8-2-1 build (8-2) before the
    // second minus is pushed.
    if (!operators.isEmpty() && (term.getOperandCount() > 1) && (term.getPrecedence() <= getTopPrecedence()))
      collapse(term.getPrecedence());

    operators.addLast(term);
  }

  private void collapse(int precedence)
      throws ParseException
  {
    while (!operators.isEmpty() && (getTopPrecedence() >= precedence))
    {
      Term op = (Term)operators.removeLast();
      int nArgs = op.getOperandCount();

      if (operands.size() < nArgs)
      {
        throw new ParseException(i18n.getString("Function.notEnoughArgs"),0);
      }

      for (int i = 0; i < nArgs; i++)
      {
        // Operands are taken newest first; for 8-2, setOperand receives 2 and then 8.
        op.setOperand((Term)operands.removeLast());
      }
      operands.addLast(op);
    }
  }

  private int getTopPrecedence()
      throws ParseException
  {
    if (operators.isEmpty())
      return -1;
    else
      return ((Term)operators.getLast()).getPrecedence();
  }
}
