package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.event.ActionEvent;

/**
 * <p>Title: AlignMiddleAction</p>
 * <p>Description: Action to allow users to align the middle of a group of
 * tools.
 * </p>
 *
 */
public class AlignMiddleAction extends WBAbstractAction
{
	/**
	 * The screen associated with this action.
	 */
	ScreenModel	screen;

	/**
	 * Creates a new AlignMiddleAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 * @param	screen		The list of tools
	 */
	public AlignMiddleAction(WhiteboardContext context, Object housing,
			ScreenModel screen)
	{
		super(context, housing, "AlignMiddleAction");
		setScreen(screen);
	}

	/**
	 * Set a new tool list - used when the selection changes.
	 *
	 * @param	screen		The list of tools
	 */
	public void setScreen(ScreenModel screen)
	{
		this.screen = screen;
		// Enabled only with a screen and at least one selected tool. actionPerformed relies on
		// this, since the several-tool branch takes the first tool without checking.
		setEnabled(screen != null && screen.getSelectedToolList().size() > 0);
	}

	/**
	 * Moves the selected tools so that their horizontal middles line up.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		Iterator			iter;
		AbstractToolModel	tool;
		double				xHorizontalMiddle;

		iter = screen.getSelectedToolList().iterator();

		// A lone tool is centred on the screen, and the iterator is not advanced so the loop still
		// moves it. With several tools the first is the anchor and stays put. E.g. x 10, width 100
		// gives middle 60, so a 40-wide tool moves to x 40.
		if(screen.getSelectedToolCount() == 1)
		{
			xHorizontalMiddle = screen.getScreenSize().width / 2.0;
		}
		else
		{
			tool = (AbstractToolModel) iter.next();

			xHorizontalMiddle = tool.getLocation().getX() +
					(tool.getSize().getWidth() / 2.0);
		}

		while(iter.hasNext())
		{
			tool = (AbstractToolModel) iter.next();

			if(xHorizontalMiddle - (tool.getSize().getWidth() / 2.0) !=
					tool.getLocation().getX())
			{
				tool.setLocation(xHorizontalMiddle -
						(tool.getSize().getWidth() / 2.0),
						tool.getLocation().getY());
			}
		}
	}
}
