/*
 * Item listener that installs Platform.getTheme() when its item becomes selected while
 * VClass.theme reports isCommonTheme; deselection and other cases do nothing.
 */
package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DefaultThemeListener
	implements ItemListener
{
	private final VClass vclass;

	DefaultThemeListener(VClass vclass)
	{
		this.vclass = vclass;
	}

	public void itemStateChanged(ItemEvent e)
	{
		boolean was = !VClass.theme.isCommonTheme();
		boolean is = (e.getStateChange() == ItemEvent.SELECTED);

		if (is && !was)
			vclass.setTheme(Platform.getTheme());
	}
}
