package com.dormelio.gui;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * <code>CMenuItem</code> is a JMenuItem which allows mnemonic characters to be
 * inserted into the item text.  The mnemonic is defined by inserting an
 * ampersand (&) character in front of a letter within the text to be used
 * as the mnemonic.  This class is disabled on the Mac Aqua look and feel,
 * since mnemonics are unsupported.
 * <p>
 * <b>Derived From:</b> JMenuItem
 */
@SuppressWarnings("serial")
public class CMenuItem extends JMenuItem
{
	/**
	 * Creates a CMenuItem with no text and no icon.
	 */
	public CMenuItem()
	{
	}


	/**
	 * Creates a CMenuItem with no text and the specified icon.
	 *
	 * @param icon  the icon to display on the menu item (possibly null)
	 */
	public CMenuItem(Icon icon)
	{
		super(icon);
	}


	/**
	 * Creates a CMenuItem with the specified text and no icon.  The text may
	 * contain an ampersand (&) character to indicate which letter should be
	 * used as the mnemonic; only the first such letter is used, subsequent
	 * letters are ignored (to resolve the character, the text should be in a
	 * format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text the text of the menu item (possibly null)
	 */
	public CMenuItem(String text)
	{
		super(Mnemonic.getText(text));
		// This is called after construction with the unprocessed text. Under Aqua, the override
		// below drops the result.
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CMenuItem with the specified text and icon.  The text may
	 * contain an ampersand (&) character to indicate which letter should be
	 * used as the mnemonic; only the first such letter is used, subsequent
	 * letters are ignored (to resolve the character, the text should be in a
	 * format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the menu item (possibly null)
	 * @param icon  the icon of the menu item (possibly null)
	 */
	public CMenuItem(String text, Icon icon)
	{
		// The item is constructed with the text from Mnemonic.getText; the raw string is still
		// used on the next line.
		super(Mnemonic.getText(text), icon);
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CMenuItem with the specified text and keyboard mnemonic.
	 * If <code>mnemonic</code> is <code>KeyEvent.VK_A</code> and the current
	 * Locale is English, then Alt-A can be used to navigate to and select
	 * this menu item from its parent menu.
	 *
	 * @param text  the text of the menu item (possibly null)
	 * @param mnemonic  the keyboard mnemonic for the menu item
	 */
	public CMenuItem(String text, int mnemonic)
	{
		super(text);
		// This uses this class's int override, so an explicit mnemonic is also discarded under
		// Aqua.
		setMnemonic(mnemonic);
	}


	/**
	 * Changes the text displayed on the menu item.  The text may contain an
	 * ampersand (&) character to indicate which letter should be used as the
	 * mnemonic; only the first such letter is used, subsequent letters are
	 * ignored (to resolve the character, the text should be in a format that
	 * can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).  Other
	 * observers are notified through the standard JavaBeans changed property
	 * mechanism.
	 *
	 * @param text  the new text for the menu item (possibly null)
	 */
	@Override
	public void setText(String text)
	{
		// The display text and mnemonic are recomputed together from the one raw string on every
		// call.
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
		// The current look and feel is checked per call, not cached. A mnemonic skipped under Aqua
		// is not reapplied after a look and feel change.
		LookAndFeel laf = UIManager.getLookAndFeel();
		String lafID = laf.getID();
		if (lafID.equals("Aqua"))
		{
			// Returning without calling super leaves the existing mnemonic untouched.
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
		// Only ASCII lower case is converted. For example, 'o' (111) minus 32 is 79, the key code
		// for 'O'. Other characters pass unchanged.
		if ((vk >= 'a') && (vk <= 'z'))
		{
			vk -= ('a' - 'A');
		}
		// The call goes to the int overload in this class rather than super, so the Aqua check
		// applies.
		setMnemonic(vk);
	}

}

// End of CMenuItem.java
