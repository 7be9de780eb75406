/*
 * Holds one hot key a module registered until install, when ModuleAdapter stores the ManagedHotKey
 * the app returns in hotKey.
 */
package com.dormelio.groupware;

import com.dormelio.gui.ManagedHotKey;

class ModuleHotKeyInfo
{
	public String name = null;
	public String desc = null;
	public Runnable action = null;
	public int defaultKey = 0;
	public int defaultMod = 0;
	/**
	 * Null until install.
	 */
	public ManagedHotKey hotKey = null;

	public ModuleHotKeyInfo(String name, String desc, Runnable action,
		int defaultKey, int defaultMod)
	{ this.name = name;
	  this.desc = desc;
	  this.action = action;
	  this.defaultKey = defaultKey;
	  this.defaultMod = defaultMod;
	}
}
