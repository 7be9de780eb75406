/*
 * Forwards focus loss of the cell editor to the owner's cellEditor_focusLost handler, with nothing
 * else done here.
 */
package com.dormelio.gui.imageLoading;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PaletteBuilderPane$4 extends FocusAdapter
{
  private final PaletteBuilderPane owner;

  PaletteBuilderPane$4(PaletteBuilderPane owner)
  {
    this.owner = owner;
  }

  public void focusLost(FocusEvent e)
  {
    owner.cellEditor_focusLost(e);
  }
}
