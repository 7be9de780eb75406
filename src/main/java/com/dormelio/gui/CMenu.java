package com.dormelio.gui;

import javax.swing.JMenu;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * <code>CMenu</code> is a JMenu which allows mnemonic characters to be
 * inserted into the menu text.  The mnemonic is defined by inserting an
 * ampersand (&) character in front of a letter within the text to be used
 * as the mnemonic.  This class is disabled on the Mac Aqua look and feel,
 * since mnemonics are unsupported.
 * <p>
 * <b>Derived From:</b> JMenu
 */
@SuppressWarnings("serial")
public class CMenu extends JMenu
{
	/**
	 * Creates a new CMenu with no text.
	 */
	public CMenu()
	{
		super();
	}


	/**
	 * Creates a new CMenu with the supplied string as its text.  The string
	 * may contain an ampersand (&) character to indicate which letter should
	 * used as the mnemonic; only the first such letter is used, subsequent
	 * letters are ignored (to resolve the character, the string should be in
	 * a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param s  the text for the menu label (possibly null)
	 */
	public CMenu(String s)
	{
		super(Mnemonic.getText(s));
		// The raw string, ampersand included, is passed here. The menu itself already received the
		// text from Mnemonic.getText.
		Mnemonic.setMnemonic(this, s);
	}


	/**
	 * Creates a new CMenu with the supplied string as its text and specified
	 * as a tear-off menu or not.  The string may contain an ampersand (&)
	 * character to indicate which letter should used as the mnemonic; only
	 * the first such letter is used, subsequent letters are ignored (to
	 * resolve the character, the string should be in a format that can be
	 * passed to {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 * <p>
	 * <b>Note:</b> The ability to specify the menu as a tear-off is not
	 * supported by Swing or some look and feel implementations.  If the
	 * current look and feel doesn't support tear-off menus, the menu is
	 * created as a normal, non-tear-off menu.
	 *
	 * @param s  the text for the menu label (possibly null)
	 * @param b  can the menu be detached from the menubar to float free?
	 */
	public CMenu(String s, boolean b)
	{
		super(Mnemonic.getText(s), b);
		// This runs after the tear-off flag is applied. On Aqua it has no effect, because of the
		// override below.
		Mnemonic.setMnemonic(this, s);
	}


	/**
	 * Changes the text displayed on the menu.  The text may contain an
	 * ampersand (&) character to indicate which letter should be used as the
	 * mnemonic; only the first such letter is used, subsequent letters are
	 * ignored (to resolve the character, the text should be in a format that
	 * can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).  Other
	 * observers are notified through the standard JavaBeans changed property
	 * mechanism.
	 *
	 * @param text  the new text for the menu (possibly null)
	 */
	@Override
	public void setText(String text)
	{
		// Text and mnemonic are re-derived together from the raw string on every change.
		super.setText(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}


	/*
	 * Overridden to prevent the mnemonic from being set on the Macintosh
	 * Aqua look and feel (which doesn't support mnemonics).
	 */
	@Override
	public void setMnemonic(int mnemonic)
	{
		// The look and feel ID is read each time, so the decision follows whichever look and feel
		// is installed at call time.
		LookAndFeel laf = UIManager.getLookAndFeel();
		String lafID = laf.getID();
		if (lafID.equals("Aqua"))
		{
			// Any mnemonic set earlier is left in place.
			return;
		}
		super.setMnemonic(mnemonic);
	}


	/*
	 * Overridden to convert a lower case letter to its upper case key code
	 * and pass it on to <code>setMnemonic(int)</code>, which ignores it on
	 * the Macintosh Aqua look and feel.
	 */
	@Override
	public void setMnemonic(char mnemonic)
	{
		int vk = (int) mnemonic;
		// Only 'a' to 'z' are shifted. For example, 'x' (120) minus 32 gives 88, the code for 'X'.
		if ((vk >= 'a') && (vk <= 'z'))
		{
			vk -= ('a' - 'A');
		}
		// This routes through the int override, keeping the Aqua check.
		setMnemonic(vk);
	}

}

// End of CMenu.java
