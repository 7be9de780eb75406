package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * This class provides support for uniform mnemonic and mnemonic index
 * management.  It is intended to be used wherever a {@link AbstractButton}
 * text label would be set or to make up for Java&trade; versions prior to
 * JRE 1.4.  Mnemonic strings take the form of <tt>"text&amp;text"</tt> where
 * the <em>ampersand</em> (<tt>'&amp;'</tt>) prefix specifies the character
 * after that prefix to be the mnemonic.
 *
 * <p>With the Aqua&trade; look and feel, no mnemonics are set.  The
 * methods provided will set the text and mnemonic (when necessary) for
 * {@link AbstractButton}, and set the text, mnemonic and mnemonic index
 * (when necessary) for {@link JLabel}.</p>
 */
public class Mnemonic
{
    /**
     * The prefix marking the character that is the mnemonic in a text string.
     */
    public static final char MnemonicPrefix = '&';

    /**
     * The <code>AbstractButton.setDisplayedMnemonicIndex()</code> method to use
     * reflectively if JRE 1.4 or later.
     */
    private static final Method setBtnMnemonicIndexMethod;

    /**
     * The <code>JLabel.setDisplayedMnemonicIndex()</code> method to use
     * reflectively if JRE 1.4 or later.
     */
    private static final Method setLblMnemonicIndexMethod;

    /**
     * The {@link Class} for this class.
     */
    static Class mnemonicClass = null;

    /**
     * The {@link Class} for the {@link AbstractButton} class.
     */
    static Class abstractButtonClass = null;

    /**
     * The {@link Class} for the {@link JLabel} class.
     */
    static Class jLabelClass = null;

    /**
     * Lookup is done reflectively, once at class load, so the code still loads on runtimes without
     * setDisplayedMnemonicIndex.
     */
    static
    {
        // Assumed to be not available.
        Method setBtnIndex = null;
        Method setLblIndex = null;

        // On older runtimes both methods stay null and no mnemonic index is ever set.
        if (Platform.checkJavaVersion("1.4+"))
        {
            try
            {
                // The cache fields are declared above this block. Their null initializers
                // therefore run first and cannot wipe the values stored here.
                Class cls =
                    (abstractButtonClass == null) ? (abstractButtonClass =
                        loadClass("javax.swing.AbstractButton"))
                        : abstractButtonClass;
                Class[] args =
                    {int.class};

                setBtnIndex = cls.getMethod("setDisplayedMnemonicIndex", args);
            }
            catch (Throwable t)
            {
                // Any failure just leaves the feature off for buttons.
                setBtnIndex = null;
            }

            try
            {
                Class cls =
                    (jLabelClass == null) ? (jLabelClass =
                        loadClass("javax.swing.JLabel")) : jLabelClass;
                Class[] args =
                    {int.class};

                setLblIndex = cls.getMethod("setDisplayedMnemonicIndex", args);
            }
            catch (Throwable t)
            {
                setLblIndex = null;
            }
        }

        // The final fields are assigned once, after both lookups.
        setBtnMnemonicIndexMethod = setBtnIndex;
        setLblMnemonicIndexMethod = setLblIndex;
    }


    /**
     * Fetch the mnemonic specified in a text string.  The mnemonic is assumed
     * to follow after the mnemonic prefix character (usually <tt>'&amp;'</tt>.
     *
     * @param mnemonicText the text to scan for a mnemonic
     *
     * @return the (uppercase) mnemonic character or <code>0</code>
     */
    public static char getMnemonic(String mnemonicText)
    {
        // Null text throws here.
        int len = mnemonicText.length();
        char prevChr = 0;

        for (int i = 0; i < len; i++)
        {
            char curChr = mnemonicText.charAt(i);

            // The character after the first '&' is returned. Example: "Save &as" gives 'A', "a&&b"
            // gives '&', and a trailing '&' gives 0.
            if (prevChr == MnemonicPrefix)
                return Character.toUpperCase(curChr);
            else
                prevChr = curChr;
        }

        return 0;
    }


    /**
     * Find the index of the mnemonic prefix character (usually
     * <tt>'&amp;'</tt>) in a string.
     *
     * @param mnemonicText the string to be searched for a mnemonic prefix
     *
     * @return the 0-based index of the mnemonic prefix in the specified
     *        <code>mnemonicText</code> string or <code>-1</code> if there is no
     *        such prefix in the <code>mnemonicText</code> string
     */
    public static int getMnemonicIndex(String mnemonicText)
    {
        // Because getText removes this prefix, the index also marks the mnemonic character in the
        // shown text. Example: "Save &as" gives 5, and "Save as" has 'a' at 5.
        int len = mnemonicText.length();

        for (int i = 0; i < len; i++)
            if (mnemonicText.charAt(i) == MnemonicPrefix)
                return i;

        return -1;
    }

    

    /**
     * Fetch the text specified in a text string.  The mnemonic is assumed
     * to follow after the mnemonic prefix character (usually <tt>'&amp;'</tt>.
     *
     * @param mnemonicText the text to scan for a mnemonic
     *
     * @return the text without a mnemonic prefix
     */
    public static String getText(String mnemonicText)
    {
        int prefixIdx = mnemonicText.indexOf(MnemonicPrefix);

        // Only the first '&' is removed, and a trailing '&' is kept. Example: "a&&b" becomes
        // "a&b".
        return (prefixIdx >= 0) && (prefixIdx < (mnemonicText.length() - 1))
            ? mnemonicText.substring(0, prefixIdx) + mnemonicText.substring(prefixIdx + 1)
            : mnemonicText;
    }

    /**
     * Set the text and mnemonic (if necessary) for an {@link AbstractButton}.
     *
     * @param button      the {@link AbstractButton} to set the text and mnemonic on
     * @param mnemonicText the text to scan a mnemonic and from which to extract
     *                    the text without the mnemonic prefix
     */
    public static void setTextAndMnemonic(AbstractButton button,
        String mnemonicText)
    {
        button.setText(getText(mnemonicText));
        setMnemonic(button, mnemonicText);
    }
    
    /**
     * Set the mnemonic (if necessary) for an {@link AbstractButton}.
     *
     * @param button      the {@link AbstractButton} to set the mnemonic on
     * @param mnemonicText the text to scan for a mnemonic
     */
    public static void setMnemonic(AbstractButton button, String mnemonicText)
    {
        // No mnemonics are used with the Aqua look and feel.
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
            return;

        // The uppercase letter is passed as a key code. For letters this equals the matching VK_
        // code.
        int mnemonic = getMnemonic(mnemonicText);

        if (mnemonic != 0)
            button.setMnemonic(mnemonic);

        int index = getMnemonicIndex(mnemonicText);

        // Index 0 is skipped because Swing already underlines the first matching character. A
        // later index must be set explicitly, as in "Save &as", where the 'a' at 1 would otherwise
        // be underlined.
        if ((index > 0) && (setBtnMnemonicIndexMethod != null))
        {
            Object[] args =
                {new Integer(index)};

            try
            {
                setBtnMnemonicIndexMethod.invoke(button, args);
            }
            catch (Throwable t)
            {
                // A failure is only logged. The text and mnemonic key are already set.
                if (GUIDebug.MNEMONICS.show())
                    Debug.message((mnemonicClass == null) ? mnemonicClass =
                        loadClass("com.dormelio.gui.Mnemonic")
                        : mnemonicClass, "setTextAndMnemonic", ("Failed in "
                            + String.valueOf(setBtnMnemonicIndexMethod) + ": " + String
                            .valueOf(Debug.getStackTrace(t))));
            }
        }
    }


    /**
     * Set the text and mnemonic (if necessary) for a {@link JLabel}.
     *
     * @param label       the {@link JLabel} to set the text and mnemonic on
     * @param mnemonicText the text to scan a mnemonic and from which to extract
     *                    the text without the mnemonic prefix
     */
    public static void setTextAndMnemonic(JLabel label, String mnemonicText)
    {
        label.setText(getText(mnemonicText));
        setMnemonic(label, mnemonicText);
    }
    

    /**
     * Set the mnemonic (if necessary) for a {@link JLabel}.
     *
     * @param label       the {@link JLabel} to set the mnemonic on
     * @param mnemonicText the text to scan for a mnemonic
     */
    public static void setMnemonic(JLabel label, String mnemonicText)
    {
        // No mnemonics are used with the Aqua look and feel.
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
            return;

        int mnemonic = getMnemonic(mnemonicText);

        if (mnemonic != 0)
            label.setDisplayedMnemonic(mnemonic);

        int index = getMnemonicIndex(mnemonicText);

        // As for buttons, an index of 0 relies on Swing's default underline.
        if ((index > 0) && (setLblMnemonicIndexMethod != null))
        {
            Object[] args =
                {new Integer(index)};

            try
            {
                setLblMnemonicIndexMethod.invoke(label, args);
            }
            catch (Throwable t)
            {
                if (GUIDebug.MNEMONICS.show())
                    Debug.message((mnemonicClass == null) ? mnemonicClass =
                        loadClass("com.dormelio.gui.Mnemonic")
                        : mnemonicClass, "setTextAndMnemonic", ("Failed in "
                            + String.valueOf(setLblMnemonicIndexMethod) + ": " + String
                            .valueOf(Debug.getStackTrace(t))));
            }
        }
    }

    /**
     * Load a specified class that must be provided unless something very
     * strange is going on.
     *
     * @param name The fully-qualified name of the desired class.
     * @return     The <code>Class</code> object for the requested class.
     */
    static Class loadClass(String name)
    {
        try
        {
            // These classes are expected on every runtime, so a lookup failure becomes an Error,
            // not a checked exception.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
