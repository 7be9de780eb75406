/*
 * Focus listener for the palette title field. Losing focus delegates to the owner, and gaining
 * focus while promptForTitle is set queues a later reset of the prompt.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PaletteBuilderPane$2 extends FocusAdapter
{
  final PaletteBuilderPane owner;

  PaletteBuilderPane$2(PaletteBuilderPane owner)
  {
    this.owner = owner;
  }

  public void focusLost(FocusEvent e)
  {
    owner.paletteTitle_focusLost(e);
  }

  public void focusGained(FocusEvent e)
  {
    if (owner.promptForTitle) Debug.swingInvokeLater(new PaletteBuilderPane$3(this));
  }
}
