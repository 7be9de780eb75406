/*
 * Background task that scales an image to the preview's current size and hands the icon to the
 * event thread for display. It stops without updating when scaling yields no icon or the thread
 * was interrupted. On exit it always clears the owner's iconScalingThread.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import javax.swing.ImageIcon;

class PaletteBuilderPane$12 implements Runnable
{
  final PaletteBuilderPane owner;
  private final ImageData scaleData;

  PaletteBuilderPane$12(PaletteBuilderPane owner, ImageData scaleData)
  {
    this.owner = owner;
    this.scaleData = scaleData;
  }

  public void run()
  {
    try {
      ImageIcon icon = scaleData.getImageIcon(owner.preview.getSize().width, owner.preview.getSize().height);
      if (icon == null) return;

      if (Thread.interrupted()) return;

      Debug.swingInvokeLater(new PaletteBuilderPane$13(this, icon));
    } finally {
      owner.iconScalingThread = null;
    }
  }
}
