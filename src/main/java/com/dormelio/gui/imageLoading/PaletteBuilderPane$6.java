/*
 * Forwards each action event it receives to the owner's upButton_actionPerformed method, with no
 * handling of its own.
 */
package com.dormelio.gui.imageLoading;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PaletteBuilderPane$6 implements ActionListener
{
  private final PaletteBuilderPane owner;

  PaletteBuilderPane$6(PaletteBuilderPane owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e)
  {
    owner.upButton_actionPerformed(e);
  }
}
