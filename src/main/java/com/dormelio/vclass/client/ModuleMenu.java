/*
 * Keeps a menu divided into partitions, each keyed by an owner object and kept in label order by
 * the shared comparator. A partition with a null label places its items straight into this menu,
 * while a labelled one gathers them in a submenu that is created on its first item and removed
 * when its last item goes. Each add or remove walks the partitions to turn an owner into a menu
 * position. Items with a null or unknown owner go to the unlabelled default partition that every
 * constructor creates.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.CMenu;
import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;
import java.util.ArrayList;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class ModuleMenu extends CMenu
{
	/**
	 * One partition: the owner is matched by identity, submenu stays null until a labelled
	 * partition gets its first item, and count is how many items have been added to it.
	 */
	class MMOwner
	{
		public Object owner;
		public String label;
		public Character mnemonic;
		public JMenu submenu;
		public int count;
		public MMOwner ()
		{
			owner = null;
			label = null;
			mnemonic = null;
			submenu = null;
			count = 0;
		}
		public MMOwner (Object owner)
		{
			this.owner = owner;
		}
		public MMOwner (Object owner, String label)
		{
			this.owner = owner;
			this.label = label;
		}
	}

	/**
	 * Ordered list of partitions; index 0 starts as the default partition with null owner and null
	 * label.
	 */
	private ArrayList partitions = new ArrayList();
	private StringComparator compare = new StringComparator(true, true);

	public ModuleMenu()
	{
		super();
		partitions.add(new MMOwner());
	}

	public ModuleMenu(String label)
	{
		super(label);
		partitions.add(new MMOwner());
	}

	public ModuleMenu(String label, boolean tearoff)
	{
		super(label, tearoff);
		partitions.add(new MMOwner());
	}

	public void addPartition (Object owner)
	{
		insert(new MMOwner(owner));
	}

	public void addPartition (Object owner, String label)
	{
		insert(new MMOwner(owner, label));
	}

	/**
	 * Relabels the first partition owned by owner; if the comparator finds the labels equal, only
	 * the text changes, otherwise the partition is taken out and re-inserted so its submenu moves
	 * to the new sorted place.
	 */
	public void changePartition (Object owner, String newLabel)
	{
		for (int i = 0; i < partitions.size(); ++i)
		{
			MMOwner part = (MMOwner)partitions.get(i);
			if (part.owner == owner)
			{
				if (part.submenu != null) part.submenu.setText(newLabel);
				if (compare.compare(part.label, newLabel) == 0)
				{
					part.label = newLabel;
					break;
				}
				if (part.count > 0)
				{
					// A partition with items cannot switch between unlabelled and labelled, since
					// its items live in different places in the two cases.
					if (part.label == null || newLabel == null)
						throw new RuntimeException("Rename partition from " + part.label + " to " + newLabel + " with " + part.count + " children");
					if (part.submenu != null) super.remove(part.submenu);
				}
				part.label = newLabel;
				partitions.remove(i);
				insert(part);
				break;
			}
		}
	}

	/**
	 * Applies to every partition with this owner; the stored mnemonic is also used when the
	 * submenu is created later in doAdd.
	 */
	public void setPartitionMnemonic (Object owner, char mnemonic)
	{
		for (int i = 0; i < partitions.size(); ++i)
		{
			MMOwner part = (MMOwner)partitions.get(i);
			if (part.owner == owner)
			{
				part.mnemonic = new Character(mnemonic);
				if (part.submenu != null) part.submenu.setMnemonic(part.mnemonic.charValue());
			}
		}
	}

	/**
	 * Puts newPart before the first partition whose label sorts after it, and places its submenu
	 * at the menu position reached so far.
	 */
	private void insert (MMOwner newPart)
	{
		int index = 0;
		// For example, an unlabelled partition with 3 items followed by a labelled one with 2
		// items gives index 3 + 1 = 4.
		for (int i = 0; i < partitions.size(); ++i)
		{
			MMOwner part = (MMOwner)partitions.get(i);
			if (compare.compare(newPart.label, part.label) < 0)
			{
				partitions.add(i, newPart);
				if (newPart.count > 0 && newPart.submenu != null)
					super.insert(newPart.submenu, index);
				return;
			}
			// unlabelled partitions contribute their items directly, labelled ones a single submenu
			if (part.label == null)
				index += part.count;
			else if (part.count > 0)
				++index;
		}
		partitions.add(newPart);
		if (newPart.count > 0 && newPart.submenu != null)
		{
			// Appends when the computed position is at or past the end of the menu, where insert
			// would not apply.
			if (index >= getItemCount())
				super.add(newPart.submenu);
			else super.insert(newPart.submenu, index);
		}
	}

	public void removePartition (Object owner)
	{
		for (int i = 0; i < partitions.size(); ++i)
		{
			MMOwner part = (MMOwner)partitions.get(i);
			if (part.owner == owner)
			{
				partitions.remove(i);
				break;
			}
		}
	}

	public JMenuItem add (Object owner, JMenuItem item)
	{
		doAdd(owner, item);
		return item;
	}

	public Component add (Object owner, Component item)
	{
		doAdd(owner, item);
		return item;
	}

	/**
	 * Returns true once the item is placed in its owner's partition; on an unknown owner it
	 * retries once with the null owner.
	 */
	public boolean doAdd (Object owner, Component item)
	{
		int index = 0;
		for (int i = 0; i < partitions.size(); ++i)
		{
			MMOwner part = (MMOwner)partitions.get(i);
			if (part.owner == owner)
			{
				if (part.label == null)
				{
					if (index + part.count >= getItemCount())
					{
						if (item instanceof JMenuItem)
							super.add(item);
						else if (item instanceof JSeparator)
							super.add(item);
						else
						{
							Debug.error(this, "doAdd", "Unable to add " + item.getClass() + " to " + getText());
							return false;
						}
					}
					else
					{
						// JSeparator is not a JMenuItem, so it is inserted through the popup menu
						// instead.
						if (item instanceof JMenuItem)
							super.insert((JMenuItem)item, index + part.count);
						else if (item instanceof JSeparator)
							getPopupMenu().insert(item, index + part.count);
						else
						{
							Debug.error(this, "doAdd", "Unable to add " + item.getClass() + " to " + getText());
							return false;
						}
					}
				}
				else
				{
					// The first item of a labelled partition creates the submenu and puts it at
					// this partition's position.
					if (part.count == 0)
					{
						part.submenu = new JMenu();
						part.submenu.setText(part.label);
						if (part.mnemonic != null) part.submenu.setMnemonic(part.mnemonic.charValue());
						if (index >= getItemCount())
							super.add(part.submenu);
						else super.insert(part.submenu, index);
					}
					part.submenu.add(item);
				}
				++part.count;
				return true;
			}
			else
			{
				if (part.label == null)
					index += part.count;
				else if (part.count > 0)
					++index;
			}
		}
		if (owner != null)
		{
			if (!doAdd(null, item)) Debug.error(this, "doAdd", "Unknown partition owner: " + owner);
			else return true;
		}
		return false;
	}

	public JMenuItem add (Object owner, String text)
	{
		return add(owner, new JMenuItem(text));
	}

	/**
	 * Removes the item from its owner's partition and decrements count; a labelled partition drops
	 * its submenu when count reaches zero.
	 */
	public boolean remove (Object owner, Component item)
	{
		int offset = 0;
		for (int i = 0; i < partitions.size(); ++i)
		{
			MMOwner part = (MMOwner)partitions.get(i);
			if (part.owner == owner)
			{
				if (part.label == null)
				{
					super.remove(item);
					part.count -= 1;
				}
				else if (part.count > 0)
				{
					part.submenu.remove(item);
					part.count -= 1;
					if (part.count == 0)
					{
						super.remove(part.submenu);
						part.submenu = null;
					}
				}
				return true;
			}
			else
			{
				if (part.label == null)
					offset += part.count;
				else if (part.count > 0)
					++offset;
			}
		}
		if (owner != null)
		{
			if (remove(null, item))
				return true;
			Debug.error(this, "doRemove", "Remove component with unknown owner: " + owner);
		}
		return false;
	}

	public JMenuItem add(String name)
	{
		JMenuItem newItem = new JMenuItem(name);
		doAdd(null, newItem);
		return newItem;
	}

	public JMenuItem add (JMenuItem item)
	{
		doAdd(null, item);
		return item;
	}

	public Component add (Component item)
	{
		doAdd(null, item);
		return item;
	}

	public void remove(JMenuItem item)
	{
		remove(null, item);
	}

	/**
	 * Removing a plain Component is not supported and always throws; use remove(owner, item) or
	 * the JMenuItem overload.
	 */
	public void remove(Component item)
	{
		throw new RuntimeException();
	}

}
