/*
 * Runnable that removes a component from a menu, auxiliary controller, tool panel or other
 * container, by reference or, when item is null, by the index in where. Menus built with
 * hideIfEmpty are hidden once their last item goes. The container is then revalidated, or
 * invalidated, and repainted.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.Module;
import com.dormelio.gui.CSortedMenu;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Invoke in UI thread.
 *
 */
class RemoveItemUI
	implements Runnable
{
	Container container;
	Component item;
	int where;
	boolean hideIfEmpty;
	private final Module module;

	public RemoveItemUI(Module module, JComponent container, Component item)
	{
		this.module = module;
		this.container = container;
		this.item = item;
		where = -1;
		hideIfEmpty = false;
	}

	/**
	 * Positional removal: item stays null, so run removes index pos, through removeAt on a tool
	 * panel.
	 */
	public RemoveItemUI(Module module, JComponent container, int pos)
	{
		this.module = module;
		this.container = container;
		item = null;
		where = pos;
		hideIfEmpty = false;
	}

	public RemoveItemUI(Module module, JMenu container, Component item, boolean hideEmpty)
	{
		this.module = module;
		this.container = container;
		this.item = item;
		where = -1;
		hideIfEmpty = hideEmpty;
	}

	public RemoveItemUI(Module module, AuxiliaryController container, Component item)
	{
		this.module = module;
		this.container = container;
		this.item = item;
		where = -1;
		hideIfEmpty = false;
	}

	public void run()
	{
		if (item != null)
		{
			if (container instanceof AuxiliaryController)
			{
				((AuxiliaryController)container).removeItem(module, item);
			}
			else if (container instanceof CSortedMenu)
			{
				CSortedMenu menu = (CSortedMenu)container;
				// item must be a JMenuItem here or the cast throws ClassCastException.
				JMenuItem mItem = (JMenuItem)item;
				menu.remove(mItem);
				if (hideIfEmpty && (menu.getItemCount() == 0))
					menu.setVisible(false);
			}
			else
			{
				container.remove(item);
				// Only the JMenu constructor sets hideIfEmpty, so the cast holds, and a menu left
				// with no items is hidden.
				if (hideIfEmpty)
				{
					JMenu m = (JMenu)container;
					if (m.getItemCount() == 0)
						m.setVisible(false);
				}
			}
		}
		else
		{
			if (container instanceof VClassToolPanel)
			{
				VClassToolPanel panel = (VClassToolPanel)container;

				panel.removeAt(where);
			}
			else
			{
				container.remove(where);
			}
		}
		if (container instanceof JComponent)
			((JComponent)container).revalidate();
		else
			container.invalidate();
		container.repaint();
	}
}
