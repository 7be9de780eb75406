/*
 * Runnable that shows a title plus optional note on a module's frame, border and dialog. It
 * touches the frame and dialog only while they are visible, then repaints the visible frame and
 * panel.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.LabeledBorder;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

/**
 * Invoke in UI thread.
 *
 */
class SetAnnotationUI
	implements Runnable
{
	JInternalFrame frm;
	LabeledBorder border;
	JPanel panel;
	JDialog dlg;
	String title;
	String banner;

	public SetAnnotationUI(JInternalFrame frm, LabeledBorder border, JPanel panel, JDialog dlg, String title, String note)
	{
		this.frm = frm;
		this.border = border;
		this.panel = panel;
		this.dlg = dlg;
		this.title = title;
		// A null note leaves the title alone; title Chat with note (2) gives Chat (2).
		banner = title + ((note != null) ? (" " + note) : "");
	}

	public void run()
	{
		if ((frm != null) && frm.isVisible())
			frm.setTitle(banner);
		if (border != null)
			border.setTitle(banner);
		if ((dlg != null) && dlg.isVisible())
			dlg.setTitle(banner);
		if ((frm != null) && frm.isVisible())
			frm.repaint();
		if ((panel != null) && panel.isVisible())
			panel.repaint();
	}
}
