package com.dormelio.gui.imageLoading;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One palette: a title and its images (ImageData), read from a palette library file.
 */
public class PaletteEntry
{
   private String title;
   private ArrayList images = new ArrayList();
   private File file;
   private boolean added;

   public PaletteEntry(String title, File file, boolean added)
   {
      this.title = title;
      this.file = file;
      this.added = added;
   }

   public String getTitle()
   {
      return title;
   }

   public void addImageData(ImageData data)
   {
      images.add(data);
   }

   public Iterator imageDataIterator()
   {
      return images.iterator();
   }

   /** The library file it came from (null when read from a URL). */
   public File getFile()
   {
      return file;
   }

   /** True for palettes the user added (these may be removed again). */
   public boolean isAdded()
   {
      return added;
   }

   public String toString()
   {
      return title;
   }
}
