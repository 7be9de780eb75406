package com.dormelio.gui;

import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JPanel;

/**
 * Extends <I>JPanel</I> to make it easier to construct toolbars.
 * 
 * Components are laid out with a flow layout whose alignment and horizontal
 * and vertical gaps are settable. As components are added, removed or the
 * panel is resized or moved, the panel sizes its height to fit the bottom of
 * its lowest component.
 */
public class HHarbour extends JPanel {
	FlowLayout flowLayout1 = new FlowLayout();

	private Dimension oldDimension = new Dimension(0, 0);

	private boolean sizing = false;

	private boolean visible = false;

	public HHarbour() {
		try {
			jbInit();
		} catch (Exception ex) {
			Debug.exception(this, "HHarbour", ex, true);
		}
	}

	private void jbInit() throws Exception {
		addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				this_componentAdded(e);
			}

			public void componentRemoved(ContainerEvent e) {
				this_componentRemoved(e);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				this_componentResized(e);
			}

			public void componentMoved(ComponentEvent e) {
				this_componentMoved(e);
			}
		});
		// Starts at 1x1 so an empty harbour takes almost no space until it is sized.
		setMinimumSize(new Dimension(1, 1));
		setPreferredSize(new Dimension(1, 1));
		setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		flowLayout1.setHgap(0);
		flowLayout1.setVgap(0);
		// Keeps the requested visibility separately, because setHarbourSize hides the panel while
		// measuring and restores this value afterward.
		visible = super.isVisible();
	}

	public void setAlignment(int align) {
		flowLayout1.setAlignment(align);
	}

	public void setHgap(int hgap) {
		flowLayout1.setHgap(hgap);
	}

	public void setVgap(int vgap) {
		flowLayout1.setVgap(vgap);
	}

	private void setHarbourSize() {
		int maxBandHeight = 0;
		if (sizing)
			return; // we're already sizing; avoid recursion

		// setSize below fires componentResized. This flag keeps that event and setVisible from
		// starting a nested sizing pass.
		sizing = true;
		super.setVisible(false);
		validate();
		for (int i = 0; i < getComponentCount(); i++) {
			maxBandHeight = Math.max(maxBandHeight,
					((Rectangle) getComponent(i).getBounds()).y
							+ ((Rectangle) getComponent(i).getBounds()).height);
		}
		// The width is kept and the height becomes the lowest component bottom. For example,
		// components ending at y=24 and y=30 give a height of 30.
		Dimension panelSize = new Dimension((((Rectangle) getBounds()).width),
				maxBandHeight);
		// The sizes are set only on a real change, avoiding further resize events for an unchanged
		// layout.
		if (!oldDimension.equals(panelSize)) {
			setMinimumSize(panelSize);
			setMaximumSize(panelSize);
			setPreferredSize(panelSize);
			setSize(panelSize);
		}
		oldDimension = panelSize;
		super.setVisible(visible);
		sizing = false;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean vis) {
		visible = vis;
		// if we're in the middle of a sizing operation the new visibility is
		// applied when the sizing completes.
		if (!sizing) {
			super.setVisible(visible);
			setHarbourSize();
		}
	}

	// --------------------------
	// Event handlers
	void this_componentResized(ComponentEvent e) {
		if (!sizing) {
			setHarbourSize();
		}
	}

	void this_componentAdded(ContainerEvent e) {
		setHarbourSize();
	}

	void this_componentRemoved(ContainerEvent e) {
		setHarbourSize();
	}

	void this_componentHidden(ComponentEvent e) {
		if (!sizing) {
			setHarbourSize();
		}
	}

	void this_componentMoved(ComponentEvent e) {
		if (!sizing) {
			setHarbourSize();
		}
	}

	public void resizeHarbour(int width, int height) {
		if (!sizing) {
			if (width != getSize().width || height != getSize().height) {
				oldDimension.width = 0; // forces the next sizing pass to apply the size
			}
			setSize(width, height);
			setHarbourSize();
		}
	}
}
