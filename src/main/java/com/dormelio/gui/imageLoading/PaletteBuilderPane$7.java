/*
 * Forwards each action event it receives to the owner's downButton_actionPerformed method, with no
 * handling of its own.
 */
package com.dormelio.gui.imageLoading;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PaletteBuilderPane$7 implements ActionListener
{
  private final PaletteBuilderPane owner;

  PaletteBuilderPane$7(PaletteBuilderPane owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e)
  {
    owner.downButton_actionPerformed(e);
  }
}
