package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.LiteralTerm;

/**
 * e: the constant 2.71828... It takes no operands, so it stands as an operand.
 */
public class EBuiltin extends LiteralTerm
{
  public EBuiltin()
  {
    super(Math.E);
  }
}
