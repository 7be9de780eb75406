/*
 * Item listener that installs a new PlatformTheme when its item becomes selected while
 * VClass.theme is not the common theme; other changes are ignored.
 */
package com.dormelio.vclass.client;

import com.dormelio.platform.PlatformTheme;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PlatformThemeListener
	implements ItemListener
{
	private final VClass vclass;

	PlatformThemeListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void itemStateChanged(ItemEvent e)
	{
		boolean was = VClass.theme.isCommonTheme();
		boolean is = (e.getStateChange() == ItemEvent.SELECTED);

		if (is && !was)
			vclass.setTheme(new PlatformTheme());
	}
}
