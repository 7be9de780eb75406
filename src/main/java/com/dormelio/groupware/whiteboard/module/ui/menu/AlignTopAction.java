package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.event.ActionEvent;

/**
 * <p>Title: AlignTopAction</p>
 * <p>Description: Action to allow users to align the top of a group of tools.
 * </p>
 *
 */
public class AlignTopAction extends WBAbstractAction
{
	/**
	 * The screen associated with this action.
	 */
	ScreenModel	screen;

	/**
	 * Creates a new AlignTopAction.
	 *
	 * @param	context		The context to use
	 * @param	housing		The actions we've been housed in
	 * @param	screen		The list of tools
	 */
	public AlignTopAction(WhiteboardContext context, Object housing,
			ScreenModel screen)
	{
		super(context, housing, "AlignTopAction");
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
	 * Moves the selected tools so that their tops line up.
	 *
	 * @param	e		Event to swallow
	 */
	public void actionPerformed(ActionEvent e)
	{
		Iterator			iter;
		AbstractToolModel	tool;
		double				anchorTop,
							toolTop;

		iter = screen.getSelectedToolList().iterator();

		// One tool moves to the screen's top, and a fresh iterator makes sure the loop visits it.
		// With several tools the first is the anchor and is skipped.
		if(screen.getSelectedToolCount() == 1)
		{
			anchorTop = 0;
			iter = screen.getSelectedToolListIterator();
		}
		else
		{
			tool = (AbstractToolModel) iter.next();
			anchorTop = tool.getVBounds().y;
		}

		while(iter.hasNext())
		{
			tool = (AbstractToolModel) iter.next();
			toolTop = tool.getVBounds().y;

			if(anchorTop != toolTop)
			{
				// The visible top and the location can differ, so the gap is added to the
				// location. E.g. anchor 10 and top 25 move location y 30 to 15.
				tool.setLocation(tool.getLocation().getX(),
						tool.getLocation().getY() + anchorTop - toolTop);
			}
		}
	}
}
