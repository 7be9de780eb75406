/*
 * Compiles an infix formula into a tree of Term objects once, in the constructor, and then
 * evaluates that tree on demand. The constructor pulls tokens from FunctionTokenizer and uses
 * three flags to decide whether each token is an operand, a binary operator, a sign, or must be an
 * opening parenthesis. It feeds the resulting terms to a FunctionContext, which orders them by
 * precedence. Each '(' saves the current context on a stack and starts a fresh one, and each ')'
 * folds the inner tree into the outer context as a single operand. Variable values live in the
 * vars map that every VariableTerm is given, so setVariable can change a value and re-evaluate
 * without reparsing.
 */
package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;
import java.util.HashMap;
import java.util.LinkedList;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class Function
{
  I18n i18n = new I18n(this);
  BuiltinFactory builtinFactory = null;

  /**
   * Maps variable names to Double values; each declared name starts at 0.0, and only declared
   * names can be set later.
   */
  HashMap vars = new HashMap();
  Term root = null;
  String formula = null;
  DecimalFormatSymbols symbols = new DecimalFormatSymbols();
  /**
   * Numbers are parsed with the default locale's format. A token counts as numeric when it starts
   * with a digit or this locale's decimal separator, which is the same rule FunctionTokenizer uses
   * to group number tokens.
   */
  NumberFormat format = NumberFormat.getNumberInstance();
  char decimal = symbols.getDecimalSeparator();

  public Function(String expression, String[] variables)
      throws ParseException
  {
    // Uses a factory that looks up builtins only in its default builtin package.
    this(expression, variables, new BuiltinFactory());
  }

  public Function(String expression, String[] variables, BuiltinFactory factory)
      throws ParseException
  {
    Term newTerm;
    boolean operatorExpected = false; // start out expecting an operand (or a '-')
    boolean signOK = true;            // first character may be a unary '+' or '-'
    boolean parenExpected = false;    // next character must be an opening paren
    // This is the offset reported in each ParseException: the summed lengths of the tokens
    // consumed so far, so spaces skipped by the tokenizer are not counted.
    int where = 0;

    // The context collects terms for the parenthesis level being parsed; the stack holds the
    // contexts of the enclosing levels, innermost last.
    FunctionContext context = new FunctionContext();
    LinkedList stack = new LinkedList();
    String token;

    builtinFactory = factory;
    formula = expression;

    // Each variable gets an entry before parsing, which is what lets a letter token be recognised
    // as a variable rather than a builtin name; a duplicate name reuses the same entry.
    for (int i = 0; i < variables.length; i++)
    {
      vars.put(variables[i],new Double(0.0));
    }

    FunctionTokenizer tokenizer = new FunctionTokenizer(expression);

    while (tokenizer.hasMoreTokens())
    {
      token = tokenizer.nextToken();
      // hasMoreTokens has already skipped spaces and confirmed input remains, so nextToken returns
      // at least one character here.
      char first = token.charAt(0);
      newTerm = null;

      switch (first)
      {
        case '*':
        {
          if (operatorExpected)
          {
            // Multiplication and division share precedence 2, above + and - at 1, so
            // FunctionContext binds them first; for example, in 1+2*3 the + waits until 2*3 is
            // built.
            newTerm = new DyadicOperatorTerm(2)
            {
              public double eval(double l, double r)
              {
                return l * r;
              }
            };

            operatorExpected = false;
            signOK = true;
          }
          else
            throw new ParseException(i18n.getString("Function.unexpectedTimes"),where);
          break;
        }

        case '/':
        {
          if (operatorExpected)
          {
            newTerm = new DyadicOperatorTerm(2)
            {
              public double eval(double l, double r)
              {
                return l / r;
              }
            };

            operatorExpected = false;
            signOK = true;
          }
          else
          {
            throw new ParseException(i18n.getString("Function.unexpectedDivide"),where);
          }
          break;
        }

        case '+':
        {
          if (operatorExpected)
          {
            newTerm = new DyadicOperatorTerm(1)
            {
              public double eval(double l, double r)
              {
                return l + r;
              }
            };

            operatorExpected = false;
            signOK = true;
          }
          else
          {
            // A unary plus adds no term; clearing signOK rejects a second sign, as in ++3 or +-3.
            if (signOK)
            {
              signOK = false;
            }
            else
            {
              throw new ParseException(i18n.getString("Function.unexpectedPlus"),where);
            }
          }
          break;
        }

        case '-':
        {
          if (operatorExpected)
          {
            newTerm = new DyadicOperatorTerm(1)
            {
              public double eval(double l, double r)
              {
                return l - r;
              }
            };

            operatorExpected = false;
            signOK = true;
          }
          else
          {
            if (signOK)
            {
              // Unary minus is a one-operand term with precedence 3, above * and /. In -2*3 it is
              // therefore collapsed onto 2 before the multiplication is pushed, giving (-2)*3.
              newTerm = new MonadicOperatorTerm(3)
              {
                public double eval(double arg)
                {
                  return -arg;
                }
              };

              signOK = false;
            }
            else
            {
              throw new ParseException(i18n.getString("Function.unexpectedMinus"),where);
            }
          }
          break;
        }

        case '(':
        {
          // An operand directly followed by '(' means multiplication. The operator goes into the
          // current context before that context is saved, so the parenthesised value becomes its
          // right operand.
          if (operatorExpected)
          {
            // implicit multiplication, e.g. "2(x+1)"
            context.pushOperator(new DyadicOperatorTerm(2)
            {
              public double eval(double l, double r)
              {
                return l * r;
              }
            });
            operatorExpected = false;
          }

          stack.addLast(context);
          context = new FunctionContext();
          parenExpected = false;
          signOK = true;
          break;
        }

        case ')':
        {
          // A builtin that takes operands must be followed at once by '(', so ')' or any other
          // token is rejected while parenExpected is set.
          if (parenExpected)
            throw new ParseException(i18n.getString("Function.parenReqd"),where);

          if (stack.isEmpty())
            throw new ParseException(i18n.getString("Function.mismatchedParens"),where);
          // getTree rejects an empty pair such as (). The finished inner tree becomes one operand
          // of the enclosing context, and the flags stay as the last token inside the parentheses
          // left them.
          newTerm = context.getTree();
          context = (FunctionContext)stack.removeLast();
          context.pushOperand(newTerm);
          newTerm = null;
          break;
        }

        case '^':
        {
          if (operatorExpected)
          {
            newTerm = new PowerOperator();
            operatorExpected = false;
            signOK = true;
          }
          else
          {
            throw new ParseException(i18n.getString("Function.unexpectedExp"),where);
          }
          break;
        }

        default:
        {
          if (parenExpected)
            throw new ParseException(i18n.getString("Function.parenReqd"),where);

          if (Character.isDigit(first) || (first == decimal))
          {
            try
            {
              double v = format.parse(token).doubleValue();
              newTerm = new LiteralTerm(v);
            }

            catch (Exception ex)
            {
              // Any failure to parse the token is reported as an invalid number, together with the
              // whole expression.
              throw new ParseException(i18n.getString("Function.invalidNumber",token,expression),
                      where);
            }
          }
          else if (Character.isLetter(first))
          {
            // A declared variable takes priority over a builtin of the same name; any other word
            // must resolve through the factory, which throws ParseException when no builtin class
            // matches.
            if (vars.containsKey(token))
              newTerm = new VariableTerm(vars, token);
            else
              newTerm = builtinFactory.createInstance(token);
          }
          else
            throw new ParseException(i18n.getString("Function.invalidCharacter",expression),where);

          // A new operand or builtin right after an operand means multiplication, as in 2x or 3
          // sin(x); the tokenizer separates letters from digits, so 2x arrives as two tokens.
          if (operatorExpected)
          {
            // implicit multiplication, e.g. "2x"
            context.pushOperator(new DyadicOperatorTerm(2)
            {
              public double eval(double l, double r)
              {
                return l * r;
              }
            });
          }

          // A builtin that takes arguments acts as a prefix operator, which must be followed by
          // '('. A literal, a variable or a zero-argument builtin completes an operand, so an
          // operator is expected next.
          if (newTerm.getOperandCount() > 0)
          {
            parenExpected = true;
            operatorExpected = false;
            signOK = true;
          }
          else
          {
            operatorExpected = true;
            signOK = false;
          }
          break;
        }

      }

      // Terms that take operands wait on the operator stack, while plain values go straight to the
      // operand stack; '(', ')' and unary plus leave newTerm null and push nothing here.
      if (newTerm != null)
      {
        if (newTerm.getOperandCount() > 0)
          context.pushOperator(newTerm);

        else
          context.pushOperand(newTerm);
      }

      where += token.length();
    }

    // A saved context still on the stack means some '(' was never closed.
    if (!stack.isEmpty())
      throw new ParseException(i18n.getString("Function.mismatchedParens"),where);

    // Collapses all remaining operators; this throws if the top-level expression is empty or
    // leaves operators or operands unmatched.
    root = context.getTree();
  }

  /**
   * Changes one declared variable and returns the re-evaluated result, since this map is the one
   * handed to each VariableTerm at parse time. An undeclared name throws IllegalArgumentException
   * instead of adding a variable.
   */
  public double setVariable(String name, double value)
  {
    if (vars.containsKey(name))
    {
      vars.put(name,new Double(value));
      return eval();
    }
    else
    {
      throw new IllegalArgumentException(i18n.getString("Function.undefVariable",name));
    }
  }

  /**
    * Evaluate a function
    *
    * @return  the value of the function
    */

  public double eval()
  {
    double value;
    try {
      // Any exception during evaluation, and any infinite or NaN result, comes back as NaN, so 1/0
      // yields NaN rather than Infinity.
      value = root.eval();
    }
    catch (Exception ex)
    {
      value = Double.NaN;
    }

    if (Double.isInfinite(value) || Double.isNaN(value))
      value = Double.NaN;

    return value;
  }

  public String toString()
  {
    // Returns the expression text exactly as it was passed to the constructor.
    return formula;
  }

}
