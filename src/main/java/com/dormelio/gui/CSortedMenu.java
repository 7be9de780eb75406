package com.dormelio.gui;

import com.dormelio.util.StringComparator;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * <code>CSortedMenu</code> is a specialized menu which automatically keeps
 * its items sorted alphabetically by name.  Upon adding an item to the menu,
 * the item's name is placed in the menu alphabetically.  If the item's name
 * changes its alphabetical position is adjusted.
 * <p>
 * <b>Derived From:</b> CMenu
 */
@SuppressWarnings("serial")
public class CSortedMenu extends CMenu implements PropertyChangeListener
{
	// String comparator used for maintaining the proper sort order
	private StringComparator cmp;


	/**
	 * Constructs a <code>CSortedMenu</code> with no text.
	 */
	public CSortedMenu()
	{
		super();

		// Every constructor must set cmp, because both insertSorted and propertyChange use it.
		cmp = new StringComparator(true, true);
	}


	/**
	 * Constructs a <code>CSortedMenu</code> with the specified text
	 * string.
	 *
	 * @param s  the text of the menu
	 */
	public CSortedMenu(String s)
	{
		super(s);

		cmp = new StringComparator(true, true);
	}


	/**
	 * Constructs a <code>CSortedMenu</code> with the specified text
	 * string and a flag indicating whether the menu should be a tear-off menu
	 *
	 * @param s  the text of the menu
	 * @param b  can the menu be detached from the menubar to float free?
	 */
	public CSortedMenu(String s, boolean b)
	{
		super(s, b);

		cmp = new StringComparator(true, true);
	}


	/*
	 * Overridden to throw an exception upon add.
	 */
	public Component add(Component c)
	{
		// Adding arbitrary components would bypass both the sort and the text listener, so only
		// JMenuItem additions are accepted.
		throw new RuntimeException("Unsupported operation: CSortedMenu.add(Component)");
	}


	/*
	 * Overridden to throw an exception upon add.
	 */
	public Component add(Component c, int index)
	{
		throw new RuntimeException("Unsupported operation: CSortedMenu.add(Component, int)");
	}


	/**
	 * Adds a menu item to this menu.  This method is overridden so that the
	 * menu item is added in alphabetical order.
	 *
	 * @param i  the menu item to add
	 * @return the menu item added
	 */
	public JMenuItem add(JMenuItem i)
	{
		// Make sure we watch for name changes
		i.addPropertyChangeListener("text", this);

		// Insert the item in its proper place
		insertSorted(i);
		// The item is returned as passed; its position is whatever insertSorted chose.
		return i;
	}


	/**
	 * Removes the specified menu item from this menu.  This method is overridden
	 * so that the menu item can be removed in such a way that allows automatic
	 * sorted support.
	 *
	 * @param i  the menu item to be removed from the menu
	 */
	public void remove(JMenuItem i)
	{
		// Remove ourself as a listener
		i.removePropertyChangeListener("text", this);

		// Now call the superclass to remove the item
		super.remove(i);
	}


	/*
	 * Overridden to throw an exception upon remove.
	 */
	public void remove(int idx)
	{
		// Index-based removal is refused so that every removal goes through remove(JMenuItem),
		// which also detaches the text listener.
		throw new RuntimeException("Unsupported operation: CSortedMenu.remove(int)");
	}


	/*
	 * Overridden to throw an exception upon insert.
	 */
	public JMenuItem insert(JMenuItem i, int index)
	{
		// A caller-chosen index could break the sort order, so positional insertion is refused.
		throw new RuntimeException("Unsupported operation: CSortedMenu.insert(JMenuItem, int)");
	}


	/**
	 * Invoked when a property changes.
	 *
	 * @param e  the event
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		// Iterate over all items and determine if a swap is needed
		boolean resort = false;
		JMenuItem curr,
			next;

		// Adjacent pairs are compared; with zero or one item the loop does not run and nothing is
		// resorted.
		for (int i = 0 ; i < super.getItemCount() - 1 ; i++)
		{
			curr = super.getItem(i);
			next = super.getItem(i + 1);

			// The first out-of-order pair is enough to trigger a resort.
			if (cmp.compare(curr.getText(), next.getText()) > 0)
			{
				resort = true;
				break;
			}
		}

		// If not even one item needed to be swapped then we don't have to resort
		if (!resort)
		{
			return;
		}

		// Remove the item and insert it in its proper order
		JMenuItem item = (JMenuItem) e.getSource();
		super.remove(item);
		insertSorted(item);
	}


	/**
	 * Inserts the specified menu item in such a way so that the menu remains
	 * sorted by item name.
	 *
	 * @param item  the item to be inserted in sorted order
	 */
	protected void insertSorted(JMenuItem item)
	{
		JMenuItem comp;
		for (int i = 0 ; i < super.getItemCount() ; i++)
		{
			comp = super.getItem(i);
			// The comparison is strict, so an item equal to an existing one goes after it. For
			// example, "B" into A, B, C lands at index 2.
			if (cmp.compare(item.getText(), comp.getText()) < 0)
			{
				super.insert(item, i);
				return;
			}
		}
		// The item is appended when no larger item exists, which includes an empty menu.
		super.add(item);
	}

}

// End of CSortedMenu.java
