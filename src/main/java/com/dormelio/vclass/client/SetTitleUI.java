/*
 * Runnable that sets the banner on each non-null frame, border and dialog regardless of
 * visibility. It repaints the frame and panel, then renames the module's partition in the tools
 * menu.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.Module;
import com.dormelio.gui.LabeledBorder;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

/**
 * Invoke in UI thread.
 *
 */
class SetTitleUI
	implements Runnable
{
	Module module;
	JInternalFrame frm;
	LabeledBorder border;
	JPanel panel;
	JDialog dlg;
	String title;
	String banner;
	private final VClass vclass;

	public SetTitleUI(VClass vclass, Module module, JInternalFrame frm, LabeledBorder border, JPanel panel, JDialog dlg,
		String title, String note)
	{
		this.vclass = vclass;
		this.module = module;
		this.frm = frm;
		this.border = border;
		this.panel = panel;
		this.dlg = dlg;
		this.title = title;
		banner = title + ((note != null) ? (" " + note) : "");
	}

	public void run()
	{
		if (frm != null)
			frm.setTitle(banner);
		if (border != null)
			border.setTitle(banner);
		if (dlg != null)
			dlg.setTitle(banner);
		if (frm != null)
			frm.repaint();
		if (panel != null)
			panel.repaint();
		// The menu gets the plain title, without the note that the banner carries.
		vclass.menuTools.changePartition(module, title);
	}
}
