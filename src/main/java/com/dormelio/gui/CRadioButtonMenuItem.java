package com.dormelio.gui;

import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * <code>CRadioButtonMenuItem</code> is a JRadioButtonMenuItem which allows
 * mnemonic characters to be inserted into the item text.  The mnemonic is
 * defined by inserting an ampersand (&) character in front of a letter
 * within the text to be used as the mnemonic.  This class is disabled on the
 * Mac Aqua look and feel, since mnemonics are unsupported.
 * <p>
 * <b>Derived From:</b> JRadioButtonMenuItem
 */
@SuppressWarnings("serial")
public class CRadioButtonMenuItem extends JRadioButtonMenuItem
{
	/**
	 * Creates a CRadioButtonMenuItem with no text and no icon.
	 */
	public CRadioButtonMenuItem()
	{
	}


	/**
	 * Creates a CRadioButtonMenuItem with no text and the specified icon.
	 *
	 * @param icon  the icon to display on the radio button item (not null)
	 */
	public CRadioButtonMenuItem(Icon icon)
	{
		// With only an icon there is no text to scan, so no mnemonic is set.
		super(icon);
	}


	/**
	 * Creates a CRadioButtonMenuItem with the specified text and no icon.  The
	 * text may contain an ampersand (&) character to indicate which letter
	 * should be used as the mnemonic; only the first such letter is used,
	 * subsequent letters are ignored (to resolve the character, the text
	 * should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the radio button item (possibly null)
	 */
	public CRadioButtonMenuItem(String text)
	{
		// The radio item is built with the text from Mnemonic.getText. The next line still needs
		// the raw string to find the marked letter.
		super(Mnemonic.getText(text));
		// This runs only once the superclass has been constructed. Because it reaches setMnemonic
		// here, Aqua drops the mnemonic.
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CRadioButtonMenuItem with the specified text and icon.  The
	 * text may contain an ampersand (&) character to indicate which letter
	 * should be used as the mnemonic; only the first such letter is used,
	 * subsequent letters are ignored (to resolve the character, the text
	 * should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the radio button item (possibly null)
	 * @param icon  the icon to display on the radio button item (possibly null)
	 */
	public CRadioButtonMenuItem(String text, Icon icon)
	{
		super(Mnemonic.getText(text), icon);
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CRadioButtonMenuItem with the specified text and selection
	 * state.  The text may contain an ampersand (&) character to indicate
	 * which letter should be used as the mnemonic; only the first such letter
	 * is used, subsequent letters are ignored (to resolve the character, the
	 * text should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the radio button item (possibly null)
	 * @param selected  true to display the menu item as selected
	 */
	public CRadioButtonMenuItem(String text, boolean selected)
	{
		// The selection state is applied by the superclass; only the text goes through Mnemonic.
		super(Mnemonic.getText(text), selected);
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CRadioButtonMenuItem with the specified text, icon and
	 * selection state.  The text may contain an ampersand (&) character to
	 * indicate which letter should be used as the mnemonic; only the first
	 * such letter is used, subsequent letters are ignored (to resolve the
	 * character, the text should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text of the radio button item (possibly null)
	 * @param icon  the icon to display on the radio button item (possibly null)
	 * @param selected  true to display the menu item as selected
	 */
	public CRadioButtonMenuItem(String text, Icon icon, boolean selected)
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
		// Each text change also recomputes the mnemonic from the same raw string, so the two never
		// fall out of step.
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
		// The look and feel is looked up on every call. Switching away from Aqua later does not
		// bring back a mnemonic that was skipped.
		LookAndFeel laf = UIManager.getLookAndFeel();
		String lafID = laf.getID();
		if (lafID.equals("Aqua"))
		{
			// This returns before super, so a previously set mnemonic remains.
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
		// Only ASCII 'a' to 'z' are shifted by 32. For example, 'r' (114) becomes 82, the code for
		// 'R'. Every other character is forwarded unchanged.
		if ((vk >= 'a') && (vk <= 'z'))
		{
			vk -= ('a' - 'A');
		}
		// This dispatches to this class's int overload, not super, so the Aqua filter still
		// applies.
		setMnemonic(vk);
	}

}

// End of CRadioButtonMenuItem.java
