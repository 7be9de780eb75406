/*
 * Runnable that resizes an internal frame to the given bounds and layer, or resizes a dialog so
 * that its content pane reaches the given size.
 */
package com.dormelio.vclass.client;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;

/**
 * Invoke in UI thread.
 *
 */
class ResizeUI
	implements Runnable
{
	private JInternalFrame frm;
	private JDialog dlg;
	private Rectangle bounds;
	private int layer;

	public ResizeUI(JDialog dlg, Rectangle bounds)
	{
		this.dlg = dlg;
		this.bounds = bounds;
	}

	public ResizeUI(JInternalFrame frm, Rectangle bounds, int layer)
	{
		this.frm = frm;
		this.bounds = bounds;
		this.layer = layer;
	}

	public void run()
	{
		if (frm != null)
		{
			frm.setBounds(bounds);
			frm.setLayer(new Integer(layer));
		}
		else if (dlg != null)
		{
			Dimension sz = dlg.getContentPane().getSize();
			// Grows the outer size by the content shortfall, which keeps the decorations: content
			// 300x200, outer 310x230 and target 400x250 give outer 410x280; x and y are unused.
			int dx = bounds.width - sz.width;
			int dy = bounds.height - sz.height;
			sz = dlg.getSize();
			sz.width += dx;
			sz.height += dy;
			dlg.setSize(sz);
			dlg.invalidate();
			dlg.validate();
		}
	}
}
