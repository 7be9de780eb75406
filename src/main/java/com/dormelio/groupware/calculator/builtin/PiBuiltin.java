package com.dormelio.groupware.calculator.builtin;

import com.dormelio.groupware.calculator.LiteralTerm;

/**
 * pi: the constant 3.14159... It takes no operands, so it stands as an operand.
 */
public class PiBuiltin extends LiteralTerm
{
  public PiBuiltin()
  {
    super(Math.PI);
  }
}
