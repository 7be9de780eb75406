package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * Break up a string containing a traditional infix expression and return the tokens
 * within the string.
 */
public class FunctionTokenizer
{

  /**
   * Each of these characters is always returned as a one-character token.
   */
  static final String Delimiters = "+-*/^()";                    // single characters we will return as a single token

  I18n i18n = new I18n(this);
  String text = null;
  int last = -1;
  int cursor = 0;
  DecimalFormatSymbols symbols = new DecimalFormatSymbols();
  /**
   * Default-locale separator, matching the one used when Function parses numbers.
   */
  char decimal = symbols.getDecimalSeparator();

  /**
   * Constructor.  Constructs a tokenizer which will parse the text one token at a time via
   * the hasMoreTokens() and nextToken() methods.
   *
   * @param   s   A string to be parsed
   */
  public FunctionTokenizer(String s)
  {
    text = s;
  }

  /**
    * Called before each call to nextToken() to determine if there are more tokens
    * that can be obtained.  Typically used as the conditional in a while loop.
    *
    * @return true if there are more tokens to be read from the parser.
    */
  public boolean hasMoreTokens()
  {
    // isSpaceChar accepts Unicode space separators but not tab, so a tab makes nextToken throw
    // badChar.
    while ((cursor < text.length()) && (Character.isSpaceChar(text.charAt(cursor))))
      cursor++;

    return (cursor < text.length());
  }

  /**
   * Extract the next token of interest from the text being parsed.
   *
   * @return the next token, or null if no more tokens.
   * @throws  ParseException if the next char cannot be added to any meaningful token
   */
  public String nextToken()
      throws ParseException
  {
    char c;
    String token;

    while ((cursor < text.length()) && (Character.isSpaceChar(text.charAt(cursor))))
      cursor++;

    // Records the token start for lastTokenOffset. When no token remains it equals the text
    // length.
    last = cursor;

    if (last >= text.length())
      return null;

    c = text.charAt(last);

    if (Delimiters.indexOf(c) >= 0)
      cursor++;
    else if (Character.isLetter(c))
    {
      // Names are letters only, so "sin2" splits into "sin" and "2".
      while ((cursor < text.length()) && (Character.isLetter(text.charAt(cursor))))
        cursor++;
    }
    else if ((c == decimal) || Character.isDigit(c))
    {
      // Digits and separators run together, so "1.2.3" is one token and checking it is left to the
      // number parser. A letter ends the run, so "2x" gives "2" and "x".
      while ((cursor < text.length()) &&
             (Character.isDigit(text.charAt(cursor))
               || (text.charAt(cursor) == decimal)))
          cursor++;
    }
    else
    {
      // The cursor has not moved past the bad character, so the offset reported is its position.
      throw new ParseException(i18n.getString("FunctionTokenizer.badChar", new Character(c)),
                               cursor);
    }

    token = text.substring(last,cursor);

    return token;
  }

   /**
   * Get the location of the last token returned by nextToken().
   *
   * @return  the location of the start of the returned token, within the s string passed to
   *          the contructor.
   */
  public int lastTokenOffset()
  {
    return last;
  }
}
