/*
 * Event-thread step that clears the preview's text before setting the scaled icon, so only the
 * image is shown.
 */
package com.dormelio.gui.imageLoading;

import javax.swing.ImageIcon;

class PaletteBuilderPane$13 implements Runnable
{
  private final PaletteBuilderPane$12 outer;
  private final ImageIcon icon;

  PaletteBuilderPane$13(PaletteBuilderPane$12 outer, ImageIcon icon)
  {
    this.outer = outer;
    this.icon = icon;
  }

  public void run()
  {
    outer.owner.preview.setText("");
    outer.owner.preview.setIcon(icon);
  }
}
