package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A clickable label for one screen in a topic path. Non-terminal entries get a ">" suffix, and
 * hovering switches the font and grid weight.
 */
class TopicElement
		extends JLabel
		implements MouseListener
{
	/** Internationalization object. */
	I18n i18n = new I18n(this);
	/** the screen it corresponds to */
	ScreenModel screen = null;
	/** the font to use for terminal elements when they are hot */
	Font hotSpotFont = new Font("Dialog", Font.BOLD | Font.ITALIC, 14);
	/** the font to use for non-terminal elements when they are hot */
	Font minorHotSpotFont = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
	/** the non-hot font to use for terminal elements */
	Font terminalFont = new Font("Dialog", Font.BOLD, 14);
	/** the non-hot font to use */
	Font minorFont = new Font("Dialog", Font.PLAIN, 10);
	/** indicates whether this element represents a terminal screen */
	boolean terminalElement = false;
	/** the listener to notify of selections */
	TopicElementListener elementListener;
	/** the object that will enable movement */
	GridBagConstraints constraint;
	/** the weight to use when rolling out of a hotspot */
	double normalWeight;

	public TopicElement(String text, Icon icon, boolean screenGroup, ScreenModel screen,
			boolean terminalElement, GridBagConstraints constraint,
			TopicElementListener elementListener)
	{
		super(icon, SwingConstants.LEFT);

		if (!terminalElement)
		{
			setText(new StringBuffer().append(text).append(">").toString());
		}
		else
		{
			setText(text);
		}

		this.screen = screen;
		this.elementListener = elementListener;
		this.constraint = constraint;
		// The starting weightx is saved here because mouseEntered sets it to 0 and mouseExited
		// must restore it.
		this.normalWeight = constraint.weightx;
		this.terminalElement = terminalElement;

		setFont(terminalElement ? terminalFont : minorFont);

		if (screenGroup)
		{
			setToolTipText(i18n.getString("TopicElement.groupTip"));
		}
		else
		{
			setToolTipText(i18n.getString("TopicElement.topicTip"));
		}

		addMouseListener(this);

		setOpaque(false);
	}

	public ScreenModel getScreen()
	{
		// The result is null unless the screen is a conference node, so selection listeners can
		// receive null.
		return (screen != null && screen.isConferenceNode()) ? screen : null;
	}

	public void mouseClicked(MouseEvent e)
	{
		// Clicks are ignored unless the listener is navigable, but the hover font change still
		// happens.
		if (elementListener.isNavigable())
		{
			TopicElement element = (TopicElement) e.getSource();

			// x is in this label's own coordinates, while y is the label's bottom edge in parent
			// coordinates.
			elementListener.onTopicElementSelection(element.getScreen(), this, e
				.getClickCount(), e.getX(), element.getLocation().y + element
				.getHeight());
		}
	}

	public void mouseEntered(MouseEvent e)
	{
		if (elementListener.isNavigable())
		{
			setForeground(Color.blue);
		}

		setFont(terminalElement ? hotSpotFont : minorHotSpotFont);
		// The parent must use a GridBagLayout, or the cast fails. A weight of 0 keeps the hot
		// label from taking extra width.
		constraint.weightx = 0.0;
		((GridBagLayout) getParent().getLayout()).setConstraints(this, constraint);
	}

	public void mouseExited(MouseEvent e)
	{
		setForeground(Color.black);
		setFont(terminalElement ? terminalFont : minorFont);
		constraint.weightx = normalWeight;
		((GridBagLayout) getParent().getLayout()).setConstraints(this, constraint);
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}
}
