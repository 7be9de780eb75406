/*
 * Resets the title prompt on the event thread and turns off promptForTitle.
 */
package com.dormelio.gui.imageLoading;

import java.awt.Color;

class PaletteBuilderPane$3 implements Runnable
{
  private final PaletteBuilderPane$2 outer;

  PaletteBuilderPane$3(PaletteBuilderPane$2 outer)
  {
    this.outer = outer;
  }

  public void run()
  {
    // The owner is detached as a document listener during the reset, so setText does not count as
    // a title edit. It is re-added at the end.
    outer.owner.doc.removeDocumentListener(outer.owner);
    outer.owner.titleText = "";
    outer.owner.paletteTitle.setText("");
    outer.owner.paletteTitle.setBackground(Color.white);
    outer.owner.promptForTitle = false;
    outer.owner.doc.addDocumentListener(outer.owner);
  }
}
