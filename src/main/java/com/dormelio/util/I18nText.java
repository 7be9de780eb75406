package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Resource manager for i18n classes.
 * <P>Internationalized string resources:  the constant string elements for
 * the classes in a package are looked up in a <tt>Strings</tt> resource of
 * that package.  The resources are addressable via the instance methods
 * shown below.</P>
 */
public class
I18nText {
    //  Class attributes:
    private static HashMap rsrcMap = new HashMap();
    /**
     * listMap is keyed by full class name and holds that class's bundle list. rsrcMap is keyed by
     * package name and holds one bundle per package, so classes in the same package share it.
     * Neither map is ever cleared.
     */
    private static HashMap listMap = new HashMap();

    //  Instance attributes:

    /** Searchable list of resources:  elements are <tt>ResourceBundle</tt>. */
    private LinkedList resources = new LinkedList();

    /** Full name of the class that owns this text instance. */
    private String fullName = null;

    /**
     * Initializing constructor.  If the argument it a <tt>Class</tt> instance,
     * it's name is used; otherwise the object's class's name is used.
     *
     * @param   obj     object or class instance.
     */
    public
    I18nText(Object obj) {
        //  Set full class name and create resource list for this class:
        Class cls = (obj instanceof Class) ? (Class) obj : obj.getClass();

        // fullName must be set before getResourceList runs, because that method's debug messages
        // include it.
        fullName = cls.getName();
        // The returned list is the cached instance shared by every I18nText built for the same
        // class, so it must not be modified through this field.
        synchronized (listMap) {
            resources = getResourceList(cls);
        }
    }

    /*
     * Returns resources stored for the Text object that map to the given key.
     * The resource values are obtained from the <tt>Strings</tt> resources
     * for the packages of the instance class and it's bases, until one is
     * found with the given <I>key</I>.
     *
     * @param   key     resource key.
     *
     * @return  resource value.
     *
     * @exception   MissingResourceException if key not found in resources.
     */
    public String
    getString(String key) {
        //  Look through resources to find one with given key:
        Iterator i = resources.iterator();

        // Bundles are searched in list order, most derived package first, so a key defined in
        // several packages takes the subclass package's value.
        while (i.hasNext()) {
            try {
                ResourceBundle rsrc = (ResourceBundle) i.next();

                // The first bundle that has the key wins. A bundle without it throws, and the
                // search moves on to the next.
                return rsrc.getString(key);
            } catch (java.util.MissingResourceException e) {
                //  No entry in this bundle:  On to the next.
            }
        }

        //  Throw up.
        throw new java.util.MissingResourceException(
            "Can't find resource for class " + fullName + ", key " + key,
            fullName, key);
    }

    /*
     * Returns a formatted resource value.
     *
     * @see     getFormattedString(String, Object[])
     */
    public String
    getString(String key, Object arg0) {
        Object[] params = {
            arg0
        };

        return getFormattedString(key, params);
    }

    /*
     * Returns a formatted resource value.
     *
     * @see     getFormattedString(String, Object[])
     */
    public String
    getString(String key, Object arg0, Object arg1) {
        Object[] params = {
            arg0, arg1
        };

        return getFormattedString(key, params);
    }

    /*
     * Returns a formatted resource value.
     *
     * @see     getFormattedString(String, Object[])
     */
    public String
    getString(String key, Object arg0, Object arg1, Object arg2) {
        Object[] params = {
            arg0, arg1, arg2
        };

        return getFormattedString(key, params);
    }

    /*
     * Returns a formatted resource value.
     *
     * @see     getFormattedString(String, Object[])
     */
    public String
    getString(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        Object[] params = {
            arg0, arg1, arg2, arg3
        };

        return getFormattedString(key, params);
    }

    /*
     * Returns a formatted resource value.
     *
     * @see     getFormattedString(String, Object[])
     */
    public String
    getString(String key, Object arg0, Object arg1, Object arg2, Object arg3,
        Object arg4) {
        Object[] params = {
            arg0, arg1, arg2, arg3, arg4
        };

        return getFormattedString(key, params);
    }

    /**
     * Returns a formatted resource value.  The resource value is obatined using
     * {@link #getString(String)}; it may have replacables in it of the form
     * {<I>n</I>}.  In this syntax, <I>n</I> is a zero-based index into the
     * argument array to be used to produced the replacement.
     *
     * @param   key     resource key.
     * @param   params  replacable objects.
     *
     * @see     #getString(String)
     */
    public String
    getFormattedString(String key, Object[] params) {
        // MessageFormat rules apply. For example, "File {0} has {1} lines" with {"a.txt", 3} gives
        // "File a.txt has 3 lines", and a single quote in the pattern starts quoted text.
        return MessageFormat.format(getString(key), params);
    }

    /**
     * Returns a constructed message for the given key of the owning class.
     *
     * @param   key     resource key.
     */
    public I18nMessage
    getMessage(String key) {
        return new I18nMessage(fullName, key);
    }

    /*
     * Returns a formatted I18nMessage.
     *
     * @see     getMessage(String)
     */
    public I18nMessage
    getMessage(String key, Object arg0) {
        // Each argument is converted with toString(), so every argument must be non-null.
        return new I18nMessage(fullName, key, arg0.toString());
    }

    /*
     * Returns a formatted I18nMessage.
     *
     * @see     getMessage(String)
     */
    public I18nMessage
    getMessage(String key, Object arg0, Object arg1) {
        return new I18nMessage(fullName, key, arg0.toString(), arg1.toString());
    }

    /*
     * Returns a formatted I18nMessage.
     *
     * @see     getMessage(String)
     */
    public I18nMessage
    getMessage(String key, Object arg0, Object arg1, Object arg2) {
        return new I18nMessage(fullName, key, arg0.toString(),
            arg1.toString(), arg2.toString());
    }

    /*
     * Returns a formatted I18nMessage.
     *
     * @see     getMessage(String)
     */
    public I18nMessage
    getMessage(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        return new I18nMessage(fullName, key, arg0.toString(),
            arg1.toString(), arg2.toString(), arg3.toString());
    }

    /*
     * Returns a formatted I18nMessage.
     *
     * @see     getMessage(String)
     */
    public I18nMessage
    getMessage(String key, Object arg0, Object arg1, Object arg2, Object arg3,
        Object arg4) {
        return new I18nMessage(fullName, key, arg0.toString(),
            arg1.toString(), arg2.toString(), arg3.toString(), arg4.toString());
    }

    /**
     * Returns a formatted representation of this I18nText object:  the
     * resource values are output as "key = value" lines, one resource bundle
     * at a time from most specific to least specific.
     */
    public String
    toString() {
        StringBuffer result = new StringBuffer(4096);

        result.append("# Resources for: " + fullName + "\n");

        //  Show resource ranges this object will search.  Each resource like
        //  this is a ResourceBundle, so the key values that it knows about
        //  come from getKeys(); element stringification from getObject(key)
        //  with ".toString()".
        Iterator i = resources.iterator();

        while (i.hasNext()) {
            // A failure on a bundle abandons that bundle's remaining keys, but the loop still goes
            // on to the next bundle.
            try {
                ResourceBundle rsrc = (ResourceBundle) i.next();

                result.append("# " + rsrc.getClass().getName() + " @ " +
                    rsrc.hashCode() + ": " + rsrc.toString() + "\n");

                for (Enumeration keys = rsrc.getKeys(); keys.hasMoreElements();) {
                    Object key = null;
                    Object val = null;

                    // A key whose value cannot be fetched is listed with the exception text as its
                    // value. If nextElement itself fails, key stays null and the entry is skipped.
                    try {
                        key = keys.nextElement();
                        val = rsrc.getObject(key.toString());
                    } catch (Throwable t) {
                        val = t.toString();
                    }

                    if (key != null) {
                        result.append(key.toString() + " = " +
                            escapeNewlines(val.toString()) + "\n");
                    }
                }
            } catch (Throwable e) {
                //  Ignore...
            }
        }

        return result.toString();
    }

    /**
     * Transform an input string to replace '\r' and '\n' with their escaped
     * equivalents '\r' and '\n' respectively.
     */
    private String
    escapeNewlines(String s) {
        //  Lazily use a StringBuffer copy of string:
        StringBuffer result = new StringBuffer((s.length() * 3) / 2);

        //  Parse out newline and return tokens:
        StringTokenizer parser = new StringTokenizer(s, "\n\r", true);

        // The delimiters are returned as one-character tokens. For example, the text a, CR, LF, b
        // becomes the seven characters a\r\nb.
        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();

            if ("\n".equals(token)) {
                result.append("\\n");
            } else if ("\r".equals(token)) {
                result.append("\\r");
            } else {
                result.append(token);
            }
        }

        return result.toString();
    }

    /**
     * Returns an integer value for a key.  The value in the resources for the
     * key must be a number in one of the following formats:
     * "<tt>0x<i>n</i></tt>", "<tt>0X<i>n</i></tt>",
     * "<tt>#<i>n</i></tt>" (hexadecimal), or "<tt><i>n</i></tt>" (decimal).
     *
     * @param   key     key for resource.
     */
    public int
    getInt(String key) {
        // A missing key throws MissingResourceException, and a malformed number throws
        // NumberFormatException. The value is not trimmed.
        String value = getString(key);

        // "0x1F" gives 31 and "#ff" gives 255. parseInt is signed, so "#FFFFFFFF" does not fit an
        // int and throws.
        if (value.startsWith("0x") || value.startsWith("0X")) {
            return Integer.parseInt(value.substring(2), 16);
        } else if (value.startsWith("#")) {
            return Integer.parseInt(value.substring(1), 16);
        } else {
            // Decimal, for example "42" gives 42. "-0x10" reaches this branch and throws.
            return Integer.parseInt(value);
        }
    }

    /**
     * Return a list of resource bundles for the given class.  This will be a
     * list of one element for each package against which keys will be
     * looked up.  The first element in the list will be the package of the
     * class.  The list will be made up of non-null values for each base package
     * containing a corresponding <tt>...Strings</tt> resource.
     */
    private LinkedList
    getResourceList(Class cls) {
        //  Walk up the base classes until the special base classes of
        //  java.* are reached.  Avoid processing all base elements each time
        //  this is called on the same class.
        Class scan = cls;
        String cName = scan.getName();

        // Cached by class name, so later instances for the same class skip the superclass walk and
        // the bundle lookups.
        if (listMap.containsKey(cName)) {
            LinkedList result = (LinkedList) listMap.get(cName);

            if (UtilDebug.RESOURCE_LOAD.show()) {
                Debug.message(this, "getResourceList",
                    fullName + ": reusing resources for " + cName + ": " +
                    result.hashCode());
            }

            return result;
        }

        LinkedList rsrcList = new LinkedList();
        LinkedList pkgList = new LinkedList();
        String sName = cName;

        // The walk stops at the first class whose name starts with "java" (java.lang.Object, or
        // any java.* or javax.* base). If the class itself is such a class, no packages are
        // collected and every getString call throws MissingResourceException.
        while (!sName.startsWith("java")) {
            int lastDot = sName.lastIndexOf('.');
            String pkg = ((lastDot < 0) ? "" : sName.substring(0, lastDot));

            // A package reached through several classes is kept only at its first, most derived
            // position. For example, a chain a.B, a.C, b.D gives the packages [a, b].
            if (!pkgList.contains(pkg)) {
                pkgList.addLast(pkg);
            }

            scan = scan.getSuperclass();
            sName = scan.getName();
        }

        //  Now create a list of existing resources for each package, ordered
        //  so that the package of the most derived class is at the head.
        Iterator i = pkgList.iterator();

        while (i.hasNext()) {
            String pkg = (String) i.next();
            ResourceBundle rsrc = getRsrcFor(pkg, cls);

            if (rsrc != null) {
                if (UtilDebug.RESOURCE_LOAD.show()) {
                    Debug.message(this, "getResourceList",
                        fullName + ": including package " + pkg);
                }

                rsrcList.addLast(rsrc);
            }
        }

        if (UtilDebug.RESOURCE_LOAD.show()) {
            Debug.message(this, "getResourceList",
                fullName + ": created resources for " + cName + ": " +
                rsrcList.hashCode());
        }

        // An empty list is cached as well, so a class with no bundles is not searched again on
        // later constructions.
        listMap.put(cName, rsrcList);

        if (rsrcList.isEmpty()) {
            Debug.message(this, "getResourceList",
                "No resources available for " + cls.getName());
        }

        return rsrcList;
    }

    /**
     * Returns a <tt>ResourceBundle</tt> containing the text resources for the
     * given package.  There is a single place for this object in the map.
     */
    private static ResourceBundle
    getRsrcFor(String pkg, Class cls) {
        // containsKey is used instead of a null test on get, so that a cached null still counts as
        // looked up.
        if (rsrcMap.containsKey(pkg)) {
            return (ResourceBundle) rsrcMap.get(pkg);
        }

        ResourceBundle rsrc = Compatibility.getResourceFor(pkg, "Strings", cls);
        // Whatever the lookup returns is cached, a null result included. containsKey then matches,
        // and a package without a bundle is not looked up again.
        rsrcMap.put(pkg, rsrc);

        return rsrc;
    }
}
