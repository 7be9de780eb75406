/*
 * Holds target bounds for a dialog or an internal frame and applies them in exec.
 */
package com.dormelio.vclass.client;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;

class ResizeInfo
{
	JDialog dlg = null;
	JInternalFrame frm = null;
	Rectangle bounds;

	public ResizeInfo(VClass vclass, JDialog dlg, Rectangle bounds)
	{
		this.dlg = dlg;
		this.bounds = bounds;

		Point posn = vclass.getLocation();
		// Shifts the caller's rectangle itself by the window's location: with the window at
		// (100,50), x=10 becomes 110.
		bounds.x += posn.x;
		bounds.y += posn.y;
	}

	public ResizeInfo(VClass vclass, JInternalFrame frm, Rectangle bounds)
	{
		this.frm = frm;
		this.bounds = bounds;
	}

	public void exec()
	{
		if (frm != null)
			frm.setBounds(bounds);
		else if (dlg != null)
			dlg.setBounds(bounds);
	}
}
