package com.dormelio.groupware.calculator;

import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;

import java.text.ParseException;

/**
 * Builds operator terms by reflection from a formal name. Prefixes are searched in the order they
 * were added, so an earlier package wins when two supply the same class name.
 */
public class BuiltinFactory
{
  private I18n i18n = new I18n(this);
  private ArrayList packages = new ArrayList();

  /**
    * Constuctor
    */

  public BuiltinFactory()
  {
    packages.add("com.dormelio.groupware.calculator.builtin");
  }

  public void addBuiltinPrefix(String prefix)
  {
    // Duplicates are ignored so the search order stays set by the first add.
    if (packages.contains(prefix))
      return;
    else
      packages.add(prefix);
  }

  public void removeBuiltinPrefix(String prefix)
  {
    packages.remove(prefix);
  }

  public ArrayList getPrefixList()
  {
    // Returns a copy, so changes to the returned list do not alter the search order.
    return (ArrayList) packages.clone();
  }

  /**
    * Create an instance of a builtin class.
    *
    * Algorithm: given a formal name (e.g., "sin"):
    *
    *    1. create a canonical name (e.g., "Sin")
    *    2. try to construct a classname w/ "<canonical>Builtin" (e.g., "SinBuiltin")
    *       from each of the strings in the packages list, in order
    *    3. the first found class gets constructed and returned
    *
    * @param   name      name of the desired operator, as it appears in the formula.
    * @return  a new instance of the desired operator.
    * @throws  ParseException if the desired builtin cannot be created
    */

  public Term createInstance(String name) throws ParseException
  {
    // An empty name throws StringIndexOutOfBoundsException. Case is normalised, so "sIN" and "SIN"
    // both look up "SinBuiltin".
    String first = name.substring(0,1).toUpperCase();
    String remainder = name.substring(1).toLowerCase();
    String builtin = first + remainder;

    Class cls;

    Iterator i = packages.iterator();
    while (i.hasNext())
    {
      String prefix = (String)i.next();
      try
      {
        // Any failure here is swallowed and the next prefix is tried. This covers a missing class,
        // one not assignable to Term, or one with no public no-arg constructor.
        cls = Class.forName(prefix + "." + builtin + "Builtin");
        return (Term) cls.newInstance();
      }
      catch (Exception ex)
      {
      }
    }

    throw new ParseException(i18n.getString("BuiltinFactory.unknownBuiltin",name),0);
  }
}
