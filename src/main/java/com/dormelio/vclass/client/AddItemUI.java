/*
 * Runnable that places a component into a menu, auxiliary controller, tool panel or other
 * container, and run picks the insertion call from the container's runtime type. A null item means
 * a separator for a VClassToolPanel at where. A where of -1, or any index outside 0..count-1,
 * appends instead. After any change the container is revalidated, or invalidated if it is not a
 * JComponent, and then repainted.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.gui.CSortedMenu;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Invoke in UI thread.
 *
 */
class AddItemUI
	implements Runnable
{
	Container container;
	Component item;
	private final int type;
	int where;
	private final Module module;

	/**
	 * Sets where to -1, so run appends the item.
	 */
	public AddItemUI(int type, Module module, JComponent container, Component item)
	{
		this.type = type;
		this.module = module;
		this.container = container;
		this.item = item;
		where = -1;
	}

	public AddItemUI(int type, Module module, JComponent container, Component item, int where)
	{
		this.type = type;
		this.module = module;
		this.container = container;
		this.item = item;
		this.where = where;
	}

	/**
	 * Leaves item null, which run reads as a request for a tool-panel separator at where.
	 */
	public AddItemUI(int type, Module module, VClassToolPanel container, int where)
	{
		this.type = type;
		this.module = module;
		this.container = container;
		this.item = null;
		this.where = where;
	}

	public AddItemUI(int type, Module module, AuxiliaryController container, Component item)
	{
		this.type = type;
		this.module = module;
		this.container = container;
		this.item = item;
		where = -1;
	}

	public void run()
	{
		if (item != null)
		{
			// Applies the current look and feel to the item before it is added.
			SwingUtilities.updateComponentTreeUI(item);
			if (container instanceof CSortedMenu)
			{
				// The sorted menu decides placement itself, so where is ignored; item must be a
				// JMenuItem or the cast throws ClassCastException.
				CSortedMenu menu = (CSortedMenu)container;
				JMenuItem mItem = (JMenuItem)item;
				menu.add(mItem);
				menu.setVisible(true);
			}
			else if (container instanceof JMenu)
			{
				JMenu menu = (JMenu)container;
				int count = menu.getItemCount();

				if (item instanceof JSeparator)
				{
					// The index is used only inside the menu's current range: with 5 items, where
					// 4 inserts before the last one, while 5 or -1 appends.
					if ((where >= 0) && (where < count))
						menu.insertSeparator(where);
					else
						menu.add(item);
				}
				else if (item instanceof JMenuItem)
				{
					if ((where >= 0) && (where < count))
					{
						JMenuItem menuItem = (JMenuItem)item;
						menu.insert(menuItem, where);
					}
					else
						menu.add(item);
				}
				else
					menu.add(item);
				menu.setVisible(true);
			}
			else if (container instanceof AuxiliaryController)
			{
				// 3 = configuration item, 2 = action item
				if (type == ModularApp.UI_CONFIGURATION_ITEM)
					((AuxiliaryController)container).addConfigurationItem(module, item);
				else if (type == ModularApp.UI_ACTION_ITEM)
					((AuxiliaryController)container).addActionItem(module, item);
			}
			else
			{
				int count;
				// Tool panels are bounded by their tool count rather than their raw component
				// count.
				if (container instanceof VClassToolPanel)
					count = ((VClassToolPanel)container).getToolCount();
				else
					count = container.getComponentCount();

				if ((where >= 0) && (where < count))
					container.add(item, where);
				else
					container.add(item);
			}
		}
		else
		{
			if (container instanceof VClassToolPanel)
			{
				VClassToolPanel panel = (VClassToolPanel)container;

				panel.addSeparator(where);
			}
		}
		if (container instanceof JComponent)
			((JComponent)container).revalidate();
		else
			container.invalidate();
		container.repaint();
	}
}
