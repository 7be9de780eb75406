package com.dormelio.gui;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * <code>CLabel</code> is a JLabel which allows mnemonic characters to be
 * inserted into the item text.  The mnemonic is defined by inserting an
 * ampersand (&) character in front of a letter within the text to be used
 * as the mnemonic.  This class is disabled on the Mac Aqua look and feel,
 * since mnemonics are unsupported.
 * <p>
 * <b>Derived From:</b> JLabel
 */
@SuppressWarnings("serial")
public class CLabel extends JLabel
{
	/**
	 * Creates a CLabel with no image and no text.
	 */
	public CLabel()
	{
	}


	/**
	 * Creates a CLabel with the specified image.  The label is centered
	 * vertically and horizontally within its container.
	 *
	 * @param image  the icon to display (possibly null)
	 */
	public CLabel(Icon image)
	{
		// Icon-only constructors never touch the mnemonic, because there is no text to mark.
		super(image);
	}


	/**
	 * Creates a CLabel with the specified image and horizontal alignment.  The
	 * label is centered vertically within its container.
	 *
	 * @param image  the icon to display (possibly null)
	 * @param horizontalAlignment  one of the following alignment constants,
	 * defined in the <code>SwingConstants</code> interface:
	 * {@link javax.swing.SwingConstants#LEFT SwingConstants.LEFT},
	 * {@link javax.swing.SwingConstants#CENTER SwingConstants.CENTER},
	 * {@link javax.swing.SwingConstants#RIGHT SwingConstants.RIGHT},
	 * {@link javax.swing.SwingConstants#LEADING SwingConstants.LEADING},
	 * {@link javax.swing.SwingConstants#TRAILING SwingConstants.TRAILING}
	 */
	public CLabel(Icon image, int horizontalAlignment)
	{
		super(image, horizontalAlignment);
	}


	/**
	 * Creates a CLabel with the specified text.  The label is leading edge
	 * vertically centered within its container.  The text may contain an
	 * ampersand (&) character to indicate which letter should be used as the
	 * mnemonic; only the first such letter is used, subsequent letters are
	 * ignored (to resolve the character, the text should be in a format that
	 * can be passed to {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text to be displayed by the label (possibly null)
	 */
	public CLabel(String text)
	{
		// The label shows the text returned by Mnemonic.getText. The raw string is kept for the
		// next line, which finds the marked letter in it.
		super(Mnemonic.getText(text));
		// This runs after construction and ends up in setDisplayedMnemonic below, so on Aqua no
		// mnemonic is set.
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CLabel with the specified text, image, and horizontal
	 * alignment.  The label is centered vertically within its container.  The
	 * text may contain an ampersand (&) character to indicate which letter
	 * should be used as the mnemonic; only the first such letter is used,
	 * subsequent letters are ignored (to resolve the character, the text
	 * should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text to be displayed by the label (possibly null)
	 * @param icon  the image to be displayed by the label (possibly null)
	 * @param horizontalAlignment  one of the following alignment constants,
	 * defined in the <code>SwingConstants</code> interface:
	 * {@link javax.swing.SwingConstants#LEFT SwingConstants.LEFT},
	 * {@link javax.swing.SwingConstants#CENTER SwingConstants.CENTER},
	 * {@link javax.swing.SwingConstants#RIGHT SwingConstants.RIGHT},
	 * {@link javax.swing.SwingConstants#LEADING SwingConstants.LEADING},
	 * {@link javax.swing.SwingConstants#TRAILING SwingConstants.TRAILING}
	 */
	public CLabel(String text, Icon icon, int horizontalAlignment)
	{
		super(Mnemonic.getText(text), icon, horizontalAlignment);
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Creates a CLabel with the specified text and horizontal alignment.  The
	 * label is leading edge vertically centered within its container.  The
	 * text may contain an ampersand (&) character to indicate which letter
	 * should be used as the mnemonic; only the first such letter is used,
	 * subsequent letters are ignored (to resolve the character, the text
	 * should be in a format that can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).
	 *
	 * @param text  the text to be displayed by the label (possibly null)
	 * @param horizontalAlignment  one of the following alignment constants,
	 * defined in the <code>SwingConstants</code> interface:
	 * {@link javax.swing.SwingConstants#LEFT SwingConstants.LEFT},
	 * {@link javax.swing.SwingConstants#CENTER SwingConstants.CENTER},
	 * {@link javax.swing.SwingConstants#RIGHT SwingConstants.RIGHT},
	 * {@link javax.swing.SwingConstants#LEADING SwingConstants.LEADING},
	 * {@link javax.swing.SwingConstants#TRAILING SwingConstants.TRAILING}
	 */
	public CLabel(String text, int horizontalAlignment)
	{
		super(Mnemonic.getText(text), horizontalAlignment);
		Mnemonic.setMnemonic(this, text);
	}


	/**
	 * Changes the text displayed by the label.  The text may contain an
	 * ampersand (&) character to indicate which letter should be used as the
	 * mnemonic; only the first such letter is used, subsequent letters are
	 * ignored (to resolve the character, the text should be in a format that
	 * can be passed to
	 * {@link Mnemonic#parseAmpersand Mnemonic.parseAmpersand}).  Other
	 * observers are notified through the standard JavaBeans changed property
	 * mechanism.
	 *
	 * @param text  the new text for the label (possibly null)
	 */
	@Override
	public void setText(String text)
	{
		// Text and mnemonic come from one raw string, so every text change also re-resolves the
		// displayed mnemonic.
		super.setText(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}


	/*
	 * Overridden to prevent the mnemonic from being set on the Macintosh
	 * Aqua look and feel (which doesn't support mnemonics).
	 */
	@Override
	public void setDisplayedMnemonic(int mnemonic)
	{
		// The current look and feel is checked at call time, so a mnemonic skipped under Aqua
		// stays unset if the look and feel is switched afterwards.
		LookAndFeel laf = UIManager.getLookAndFeel();
		String lafID = laf.getID();
		if (lafID.equals("Aqua"))
		{
			// Returning without calling super keeps whatever displayed mnemonic the label already
			// had.
			return;
		}
		super.setDisplayedMnemonic(mnemonic);
	}


	/*
	 * Overridden to convert a lower case letter to its upper case key code
	 * and pass it on to <code>setDisplayedMnemonic(int)</code>, which ignores
	 * it on the Macintosh Aqua look and feel.
	 */
	@Override
	public void setDisplayedMnemonic(char mnemonic)
	{
		int vk = (int) mnemonic;
		// Only ASCII lower case letters are adjusted. For example, 'f' (102) minus 32 is 70, the
		// key code for 'F'. Digits, upper case and non-ASCII characters are passed unchanged.
		if ((vk >= 'a') && (vk <= 'z'))
		{
			vk -= ('a' - 'A');
		}
		// This goes through this class's int overload, not super, so the Aqua check is not
		// bypassed.
		setDisplayedMnemonic(vk);
	}

}

// End of CLabel.java
