package com.dormelio.gui.imageLoading;

/**
 * A palette library to load: the local path of the jar and the URL (or resource path) it came
 * from, which names it.
 */
public class PalettesFileListEntry
{
   private String path;
   private String url;

   public PalettesFileListEntry(String path, String url)
   {
      this.path = path;
      this.url = url;
   }

   public String getPath()
   {
      return path;
   }

   public String getURL()
   {
      return url;
   }

   public String toString()
   {
      return path + " (" + url + ")";
   }
}
