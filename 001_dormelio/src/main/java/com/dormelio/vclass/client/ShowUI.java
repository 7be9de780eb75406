package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.ArrayList;

/**
 * ShowUI class is a Runnable that creates, shows and starts the
 * VClass frame.
 *
 */
class ShowUI
	implements Runnable
{
	VClassSplash splash;
	ArrayList modules;
	ArrayList args;
	I18n branding;

	public ShowUI(VClassSplash splash, ArrayList modules, ArrayList args, I18n branding)
	{
		this.splash = splash;
		this.modules = modules;
		this.args = args;
		this.branding = branding;
	}

	public void run()
	{
		// The frame is shown and registered with Platform before applicationInit runs, and start
		// runs last.
		VClass vclass = new VClass(splash, modules, args, branding);
		vclass.show();
		Platform.setApplication(vclass);
		Platform.applicationInit();
		vclass.start();
	}
}
