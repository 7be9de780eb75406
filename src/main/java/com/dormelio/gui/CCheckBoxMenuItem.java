package com.dormelio.gui;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * <code>CCheckBoxMenuItem</code> is a JCheckBoxMenuItem which allows mnemonic
 * characters to be inserted into the item text.  The mnemonic is defined by
 * inserting an ampersand (&) character in front of a letter within the text
 * to be used as the mnemonic.  This class is disabled on the Mac Aqua look
 * and feel, since mnemonics are unsupported.
 * <p>
 * <b>Derived From:</b> JCheckBoxMenuItem
 */
@SuppressWarnings("serial")
public class CCheckBoxMenuItem extends JCheckBoxMenuItem
{
	/**
	 * Creates a CCheckBoxMenuItem with no text and no icon.
	 */
	public CCheckBoxMenuItem()
	{
	}


	/**
	 * Creates a CCheckBoxMenuItem with no text and the specified icon.
	 *
	 * @param icon  the icon to display on the checkbox item (not null)
	 */
	public CCheckBoxMenuItem(Icon icon)
	{
		super(icon);
	}


	/**
	 * Creates a CCheckBoxMenuItem with the specified text and no icon.  The
	 * text may contain an ampersand (&) character to indicate which letter
	 * should be used as the mnemonic; only the first such letter is used,
	 * subsequent letters are ignored (to resolve the character, the text
	 * should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the checkbox item (possibly null)
	 */
	public CCheckBoxMenuItem(String text)
	{
		// The superclass gets the text as returned by Mnemonic.getText, not the raw string. The
		// raw string is still needed on the next line to resolve the marked letter.
		super(Mnemonic.getText(text));
		// This must run after the superclass constructor, since it configures this instance. It
		// reaches the setMnemonic overrides below, so on Aqua the letter is dropped.
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CCheckBoxMenuItem with the specified text and icon.  The text
	 * may contain an ampersand (&) character to indicate which letter should
	 * be used as the mnemonic; only the first such letter is used, subsequent
	 * letters are ignored (to resolve the character, the text should be in a
	 * format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the checkbox item (possibly null)
	 * @param icon  the icon to display on the checkbox item (possibly null)
	 */
	public CCheckBoxMenuItem(String text, Icon icon)
	{
		super(Mnemonic.getText(text), icon);
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CCheckBoxMenuItem with the specified text and selection
	 * state.  The text may contain an ampersand (&) character to indicate
	 * which letter should be used as the mnemonic; only the first such letter
	 * is used, subsequent letters are ignored (to resolve the character, the
	 * text should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the checkbox item (possibly null)
	 * @param selected  true to display the menu item as selected
	 */
	public CCheckBoxMenuItem(String text, boolean selected)
	{
		super(Mnemonic.getText(text), selected);
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CCheckBoxMenuItem with the specified text and selection
	 * state.  The text may contain an ampersand (&) character to indicate
	 * which letter should be used as the mnemonic; only the first such letter
	 * is used, subsequent letters are ignored (to resolve the character, the
	 * text should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the checkbox item (possibly null)
	 * @param icon  the icon to display on the checkbox item (possibly null)
	 * @param selected  true to display the menu item as selected
	 */
	public CCheckBoxMenuItem(String text, Icon icon, boolean selected)
	{
		super(Mnemonic.getText(text), icon, selected);
		Mnemonic.setMnemonic(this, text);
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
		// The display text and the mnemonic are both derived from the same raw string, so setting
		// text always re-resolves the mnemonic as well.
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
		// The look and feel is read on every call, not cached. A mnemonic dropped under Aqua is
		// not restored if the look and feel changes later.
		LookAndFeel laf = UIManager.getLookAndFeel();
		String lafID = laf.getID();
		if (lafID.equals("Aqua"))
		{
			// An early return leaves any mnemonic set earlier unchanged.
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
		// Only ASCII a to z are shifted. For example, 'm' (109) minus 32 gives 77, the key code of
		// 'M'. All other characters pass through as is.
		if ((vk >= 'a') && (vk <= 'z'))
		{
			vk -= ('a' - 'A');
		}
		// This calls this class's int overload rather than super, so the Aqua check still applies.
		setMnemonic(vk);
	}

}

// End of CCheckBoxMenuItem.java
