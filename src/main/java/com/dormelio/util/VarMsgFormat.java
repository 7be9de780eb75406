package com.dormelio.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import java.text.MessageFormat;

/**
 * An implementation of a MessageFormat-like formatter that allows use of
 * variables of the form <code>{var-name,format}</code> in addition to the
 * standard MessageFormat argument specifiers.
 * 
 * @see java.text.MessageFormat
 */
public class VarMsgFormat
{
    /**
     * Private constructor to prevent instantiation; this is just a holder for a
     * static method, not a real class.
     */
    private VarMsgFormat()
    {
    }

    /**
     * Format a pattern using the specified variables map.
     * 
     * @param pattern
     *            the MessageFormat pattern.
     * @param vars
     *            the variables map.
     * @return the formatted pattern.
     */
    public static String format(String pattern, Map vars)
    {
        // With no variables the pattern comes back unchanged and never goes through MessageFormat,
        // so quotes and {n} specifiers stay literal.
        if ((vars == null) || (vars.size() == 0))
        {
            return pattern;
        }

        // Each variable gets the index of its position in the map's iteration order, and args
        // holds its value at that index.
        Object[] args = new Object[vars.size()];
        Map names = new HashMap();
        int idx = 0;
        Iterator i = vars.keySet().iterator();

        while (i.hasNext())
        {
            String key = (String) i.next();

            args[idx] = vars.get(key);
            names.put(key, new Integer(idx++));
        }

        StringBuffer buf = new StringBuffer(pattern);

        // Each pass rewrites one occurrence, so looping until nothing changes also catches
        // repeated uses of a variable.
        while (substituteVariable(buf, names))
        {
        }

        return MessageFormat.format(buf.toString(), args);
    }

    /**
     * Substitute a variable with its numerical index from an index map. This
     * method searches for variable substitutions of the form
     * <code>{var-name,format}</code> and <code>{var-name}</code> and replaces
     * them with <code>{index,format}</code> and <code>{index}</code>,
     * respectively.
     * 
     * @param buf
     *            the string buffer containing the pattern.
     * @param names
     *            the map of variable names to <code>Integer</code> values.
     * @return <code>true</code> if a variable substitution was made,
     *         <code>false</code> if all variables substitutions have been
     *         processed.
     */
    private static boolean substituteVariable(StringBuffer buf, Map names)
    {
        Iterator i = names.keySet().iterator();

        while (i.hasNext())
        {
            String name = (String) i.next();
            int idx = ((Integer) names.get(name)).intValue();

            // The '{' and the trailing ',' or '}' are part of the match, so "{name" does not hit
            // "{names}".
            if (replace(buf, "{" + name + ",", idx) ||
                    replace(buf, "{" + name + "}", idx))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Replace a variable substitution in a pattern with a numerical index. This
     * method searches for a specified substring and then replaces it with a
     * <code>{index,format}</code> or <code>{index}</code>.
     * 
     * @param buf
     *            the string buffer to replace the variable substitution in.
     * @param pattern
     *            the variable substitution pattern to search for.
     * @param idx
     *            the numerical index to create the real substitution pattern
     *            with.
     * @return <code>true</code> if a variable substitution was made.
     *         <code>false</code> if the variable was not found.
     */
    private static boolean replace(StringBuffer buf, String pattern, int idx)
    {
        String str = buf.toString();
        int loc = str.indexOf(pattern);

        if (loc >= 0)
        {
            buf.setLength(0);
            // This keeps the '{' and the closing ',' or '}', so "{user,number}" with index 2
            // becomes "{2,number}".
            buf.append(str.substring(0, loc + 1));
            buf.append(idx);
            buf.append(str.substring(loc + pattern.length() - 1));

            return true;
        }

        return false;
    }
}
