/*
 * Runnable that hides the splash and enables the window. It then either shows the license or lets
 * AttendeeService iconify the window, and finally sets VClass.licenseAccepted on every path.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.attendeeService.AttendeeService;

import javax.swing.JFrame;

/**
 * Invoke in UI thread.
 *
 */
class StartUI
	implements Runnable
{
	JFrame top;
	private final VClass vclass;

	public StartUI(VClass vclass, JFrame top)
	{
		this.vclass = vclass;
		this.top = top;
	}

	public void run()
	{
		if (vclass.splash.isShowing())
			vclass.splash.setVisible(false);
		vclass.setEnabled(true);

		if (!AttendeeService.isCapturingData())
		{
			// A missing vclass.lastVersion is compared as 0.0.
			if (vclass.verMgr.isNewerThan(vclass.props.getProperty("vclass.lastVersion", "0.0")))
			{
				// Show current license
				VClassLicense license = new VClassLicense(vclass,
					vclass.i18n.getString("VClass.licenseTitle"),
					vclass.branding.getString("VClass.licensePath"));

				license.show();
			}
		}
		else
			AttendeeService.iconifyIfEchoing(vclass);

		VClass.licenseAccepted = true;
	}
}
