/*
 * Mouse listener that gives the properties table keyboard focus on press and clears its row
 * selection on click.
 */
package com.dormelio.gui.imageLoading;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PaletteBuilderPane$5 extends MouseAdapter
{
  private final PaletteBuilderPane owner;

  PaletteBuilderPane$5(PaletteBuilderPane owner)
  {
    this.owner = owner;
  }

  public void mousePressed(MouseEvent e)
  {
    owner.propertiesTable.requestFocus();
  }

  public void mouseClicked(MouseEvent e)
  {
    owner.propertiesTable.clearSelection();
  }
}
