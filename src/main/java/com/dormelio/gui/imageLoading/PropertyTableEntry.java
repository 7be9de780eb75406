package com.dormelio.gui.imageLoading;

/**
 * A row of a PropertyTableModel: one image of the palette being built.
 */
public class PropertyTableEntry
{
   private ImageData data;

   public PropertyTableEntry(ImageData data)
   {
      this.data = data;
   }

   public ImageData getData()
   {
      return data;
   }
}
