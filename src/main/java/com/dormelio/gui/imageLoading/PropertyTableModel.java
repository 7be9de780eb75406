/*
 * Holds the title and image list of the palette being edited, and serves them to a JTable as one
 * column of image pathnames. The constructor copies the images of an existing palette, or starts
 * empty for null. addEntry and removeEntry change the rows and fire matching table events so the
 * view stays in step. createProperties writes the palette out in the Palette.properties form that
 * Palettes.load reads back.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.util.I18n;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * The palette a PaletteBuilderPane edits: its title and images (PropertyTableEntry), one row per
 * image. createProperties gives its Palette.properties (see Palettes).
 */
public class PropertyTableModel extends AbstractTableModel
{
   private static I18n i18n = new I18n(new Object() {});

   private String title = "";
   private ArrayList entries = new ArrayList();

   public PropertyTableModel(PaletteEntry palette)
   {
      // With a null palette the title stays "" and there are no rows.
      if (palette != null)
      {
         title = palette.getTitle();
         for (Iterator iter = palette.imageDataIterator(); iter.hasNext();)
            entries.add(new PropertyTableEntry((ImageData) iter.next()));
      }
   }

   public String getTitle()
   {
      return title;
   }

   /**
    * Fires no table event, since the title is not shown in any cell.
    */
   public void setTitle(String title)
   {
      this.title = title;
   }

   public Iterator iterator()
   {
      return entries.iterator();
   }

   public PropertyTableEntry getEntry(int row)
   {
      return (PropertyTableEntry) entries.get(row);
   }

   /**
    * Compares by pathname, so two images with the same name count as the same entry.
    */
   public boolean contains(String pathname)
   {
      for (int i = 0; i < entries.size(); i++)
         if (getEntry(i).getData().getPathname().equals(pathname))
            return true;
      return false;
   }

   public void addEntry(ImageData data)
   {
      entries.add(new PropertyTableEntry(data));
      // The new row is always the last, so the inserted range is the single index size-1.
      fireTableRowsInserted(entries.size() - 1, entries.size() - 1);
   }

   public void removeEntry(int row)
   {
      entries.remove(row);
      // The rows after the removed one shift up by one.
      fireTableRowsDeleted(row, row);
   }

   public Properties createProperties()
   {
      Properties properties = new Properties();
      properties.setProperty("title", title);
      // Numbers the images 0 to n-1 in row order with no gap, as Palettes.load requires; rows
      // "a.png" and "b.png" give image.0=a.png and image.1=b.png.
      for (int i = 0; i < entries.size(); i++)
         properties.setProperty("image." + i, getEntry(i).getData().getPathname());
      return properties;
   }

   public int getRowCount()
   {
      return entries.size();
   }

   public int getColumnCount()
   {
      return 1;
   }

   public String getColumnName(int column)
   {
      return i18n.getString("PropertyTableModel.imageColumn");
   }

   public Object getValueAt(int row, int column)
   {
      // The column is ignored because the model has only one.
      return getEntry(row).getData().getPathname();
   }
}
