package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.event.ActionEvent;

/**
 * <p>Title: AlignRightAction</p>
 * <p>Description: Action to allow users to align the right side of a group of
 * tools.
 * </p>
 *
 */
public class AlignRightAction extends WBAbstractAction
{
	/**
	 * The screen associated with this action.
	 */
	ScreenModel	screen;

	/**
	 * Creates a new AlignRightAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 * @param	screen		The list of tools
	 */
	public AlignRightAction(WhiteboardContext context, Object housing,
			ScreenModel screen)
	{
		super(context, housing, "AlignRightAction");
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
		setEnabled(screen != null && screen.getSelectedToolList().size() > 0);
	}

	/**
	 * Moves the selected tools so that their right sides line up.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		Iterator			iter;
		AbstractToolModel	tool;
		double				anchorRight,
							toolRight;

		// With one tool the anchor is the screen's right edge, and the iterator is left unadvanced
		// so that tool gets moved. Otherwise the first tool is the anchor and is never moved.
		iter = screen.getSelectedToolList().iterator();

		if(screen.getSelectedToolCount() == 1)
		{
			anchorRight = screen.getScreenSize().width;
		}
		else
		{
			tool = (AbstractToolModel) iter.next();
			anchorRight = tool.getVBounds().x + tool.getVBounds().width;
		}

		while(iter.hasNext())
		{
			tool = (AbstractToolModel) iter.next();
			toolRight = tool.getVBounds().x + tool.getVBounds().width;

			if(anchorRight != toolRight)
			{
				// Shifts the location by the gap in visible bounds, which keeps any offset between
				// location and bounds. E.g. anchor 200 and bounds x 50, width 100 give a gap of
				// 50, so location x 48 becomes 98.
				tool.setLocation(tool.getLocation().getX() + anchorRight -
						toolRight, tool.getLocation().getY());
			}
		}
	}
}
