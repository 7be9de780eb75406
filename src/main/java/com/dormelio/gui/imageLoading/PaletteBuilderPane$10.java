/*
 * Listens to the properties table's cell editor. When an edit is committed, it refreshes the
 * preview tooltip from the selected row's image data and reports the palette as changed. Cancelled
 * edits are ignored.
 */
package com.dormelio.gui.imageLoading;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

class PaletteBuilderPane$10 implements CellEditorListener
{
  private final PaletteBuilderPane owner;

  PaletteBuilderPane$10(PaletteBuilderPane owner)
  {
    this.owner = owner;
  }

  public void editingStopped(ChangeEvent e)
  {
    int row = owner.propertiesTable.getSelectedRow();
    PropertyTableEntry entry = owner.propertyTableModel.getEntry(row);
    ImageData imageData = entry.getData();
    owner.preview.setToolTipText(imageData.getToolTipString());
    owner.titleListener.paletteChanged();
  }

  public void editingCanceled(ChangeEvent e)
  {
  }
}
