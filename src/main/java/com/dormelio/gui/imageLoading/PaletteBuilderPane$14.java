/*
 * Copies the title document's text into the table model's title, then notifies title listeners and
 * reports the palette as changed. suppressUpdate is held true for the whole run and reset in
 * finally, so code checking the flag can skip its own updates meanwhile.
 */
package com.dormelio.gui.imageLoading;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

class PaletteBuilderPane$14 implements Runnable
{
  private final PaletteBuilderPane owner;
  private final DocumentEvent.EventType type;

  PaletteBuilderPane$14(PaletteBuilderPane owner, DocumentEvent.EventType type)
  {
    this.owner = owner;
    this.type = type;
  }

  public void run()
  {
    owner.suppressUpdate = true;
    try {
      try {
        String text = owner.doc.getText(0, owner.doc.getLength());
        owner.propertyTableModel.setTitle(text);
        // When a removal empties the document, the title field is also explicitly set to empty.
        if (type == DocumentEvent.EventType.REMOVE
              && text.length() == 0)
        {
          owner.paletteTitle.setText("");
        }
      } catch (BadLocationException ex) {
        ex.printStackTrace();
      }
      owner.fireTitleChanged(owner.propertyTableModel.getTitle());
      owner.titleListener.paletteChanged();
    } finally {
      owner.suppressUpdate = false;
    }
  }
}
