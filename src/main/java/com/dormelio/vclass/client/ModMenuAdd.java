/*
 * Runnable that adds an item to a ModuleMenu under the given owner object, deferring the call
 * until run.
 */
package com.dormelio.vclass.client;

import java.awt.Component;

class ModMenuAdd
	implements Runnable
{
	Object owner;
	ModuleMenu menu;
	Component item;

	public ModMenuAdd(Object owner, ModuleMenu menu, Component item)
	{
		this.owner = owner;
		this.menu = menu;
		this.item = item;
	}

	public void run()
	{
		menu.add(owner, item);
	}
}
