/*
 * Runnable counterpart of ModMenuAdd that removes an item registered under the given owner from a
 * ModuleMenu when run.
 */
package com.dormelio.vclass.client;

import java.awt.Component;

class ModMenuRemove
	implements Runnable
{
	Object owner;
	ModuleMenu menu;
	Component item;

	public ModMenuRemove(Object owner, ModuleMenu menu, Component item)
	{
		this.owner = owner;
		this.menu = menu;
		this.item = item;
	}

	public void run()
	{
		menu.remove(owner, item);
	}
}
