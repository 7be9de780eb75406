/*
 * Reads palette libraries (zip streams) into PaletteEntry objects and keeps them in one list.
 * palettesFactory loads each listed library from its local file when that file exists, or else
 * from its URL, then each user-added path from the properties. load buffers every zip entry under
 * the package path by folder, sorts the folders with FOLDER_ORDER, and builds one palette per
 * folder that has a Palette.properties. It reports progress to the listener while doing so.
 * paletteEntries is changed and copied only inside locks on this object, so paletteEntryIterator
 * can be called while a load is running.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The loaded palettes. A palette library is a jar holding, under the package path, one folder per
 * palette ("0/", "1/", ...) with a Palette.properties (key "title" and "image.N" naming the
 * files of the folder in order) and the image files; PaletteBuilderDialog.saveAs writes them.
 */
public class Palettes
{
   /**
    * Zip entry prefix, such as "com/example/pal/" for the package "com.example.pal".
    */
   private String packagePath;
   private boolean useCache;
   private PaletteModificationListener listener;
   /**
    * Every PaletteEntry loaded so far, in load order; guarded by this object's monitor.
    */
   private ArrayList paletteEntries = new ArrayList();

   private Palettes(String packageName, boolean useCache,
      PaletteModificationListener listener)
   {
      this.packagePath = packageName.replace('.', '/') + '/';
      this.useCache = useCache;
      this.listener = listener;
   }

   /**
    * Load the libraries of files (PalettesFileListEntry), then the added libraries listed (path
    * separated) in properties under addedPalettesKey. A library that cannot be read is skipped.
    */
   public static Palettes palettesFactory(String packageName, List files,
      boolean useCache, PaletteModificationListener listener,
      Properties properties, String addedPalettesKey)
   {
      Palettes palettes = new Palettes(packageName, useCache, listener);
      // A null files list loads nothing from the list, and only the added paths are read.
      for (int i = 0; files != null && i < files.size(); i++)
      {
         PalettesFileListEntry entry = (PalettesFileListEntry) files.get(i);
         File file = new File(entry.getPath());
         try
         {
            // A local copy wins; only when the path names no existing file is the entry's URL
            // opened instead.
            if (file.isFile())
               palettes.load(new FileInputStream(file), file, false);
            else
               palettes.load(new URL(entry.getURL()).openStream(), null, false);
         }
         catch (IOException ex)
         {
            // A failed library is logged and skipped, so the remaining libraries are still loaded.
            Debug.exception(Palettes.class, "palettesFactory", ex, false, entry.toString());
         }
      }
      if (properties != null && addedPalettesKey != null &&
         properties.getProperty(addedPalettesKey) != null)
      {
         // The property holds several paths joined by the platform path separator, such as ':' on
         // Unix; each one is loaded as added.
         StringTokenizer paths = new StringTokenizer(
            properties.getProperty(addedPalettesKey), File.pathSeparator);
         while (paths.hasMoreTokens())
            palettes.loadPaletteFile(new File(paths.nextToken()), true);
      }
      return palettes;
   }

   /**
    * Load the palettes of a library file; added marks them as added by the user.
    */
   public void loadPaletteFile(File file, boolean added)
   {
      try
      {
         // Errors are logged, not thrown, so callers such as the organize dialog go on even when
         // the file is unreadable.
         load(new FileInputStream(file), file, added);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "loadPaletteFile", ex, false, file.toString());
      }
   }

   /** Drop the palettes read from file. */
   public synchronized void removePaletteFile(File file)
   {
      for (Iterator iter = paletteEntries.iterator(); iter.hasNext();)
      {
         // File.equals compares abstract paths, so the match depends on the same path form having
         // been used when the file was loaded.
         if (file.equals(((PaletteEntry) iter.next()).getFile()))
            iter.remove();
      }
   }

   public synchronized Iterator paletteEntryIterator()
   {
      // Returns an iterator over a copy, so callers can iterate without holding the lock while a
      // load or removal changes the list.
      return new ArrayList(paletteEntries).iterator();
   }

   /** Orders folder names made of digits by value, before other names, which go by text. */
   private static final Comparator FOLDER_ORDER = new Comparator()
   {
      public int compare(Object o1, Object o2)
      {
         String s1 = (String) o1, s2 = (String) o2;
         // All-digit names come first; for example "10" sorts before "abc".
         boolean n1 = s1.matches("[0-9]+"), n2 = s2.matches("[0-9]+");
         if (n1 != n2)
            return n1 ? -1 : 1;
         // Among digit names a shorter one is a smaller number, so "2" sorts before "10"; names of
         // equal length then compare as text.
         if (n1 && s1.length() != s2.length())
            return s1.length() - s2.length();
         return s1.compareTo(s2);
      }
   };

   private void load(InputStream in, File file, boolean added)
      throws IOException
   {
      // folder name -> (file name -> bytes)
      TreeMap folders = new TreeMap(FOLDER_ORDER);
      // The whole archive is read into memory before any palette is built, so the progress bar can
      // be sized by the folder count.
      ZipInputStream zip = new ZipInputStream(in);
      try
      {
         ZipEntry entry;
         while ((entry = zip.getNextEntry()) != null)
         {
            String name = entry.getName();
            int slash = name.lastIndexOf('/');
            // Skips folders, entries outside the package, and files lying directly in the package
            // folder: for "com/x/readme" the last slash sits at packagePath.length()-1, below the
            // limit.
            if (entry.isDirectory() || !name.startsWith(packagePath) ||
               slash < packagePath.length())
               continue;
            // Everything between the prefix and the last slash names the folder, so
            // "com/x/0/a.png" goes to folder "0" with file name "a.png".
            String folder = name.substring(packagePath.length(), slash);
            if (!folders.containsKey(folder))
               folders.put(folder, new TreeMap());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the current entry, which ends the copy of that entry.
            for (int n; (n = zip.read(buffer)) > 0;)
               bytes.write(buffer, 0, n);
            ((TreeMap) folders.get(folder)).put(name.substring(slash + 1),
               bytes.toByteArray());
         }
      }
      finally
      {
         zip.close();
      }

      if (listener != null)
         listener.progressShow(0, folders.size());
      int done = 0;
      for (Iterator iter = folders.values().iterator(); iter.hasNext();)
      {
         TreeMap contents = (TreeMap) iter.next();
         byte[] propertyBytes = (byte[]) contents.get("Palette.properties");
         // Folders without a Palette.properties yield no palette.
         if (propertyBytes == null)
            continue;
         Properties properties = new Properties();
         properties.load(new java.io.ByteArrayInputStream(propertyBytes));
         PaletteEntry palette = new PaletteEntry(
            properties.getProperty("title", ""), file, added);
         // Reads image.0, image.1 and so on and stops at the first missing index, so the numbers
         // must have no gap.
         for (int i = 0; properties.getProperty("image." + i) != null; i++)
         {
            String pathname = properties.getProperty("image." + i);
            // A listed image that is not in the folder is left out; the palette keeps only the
            // images that were found.
            if (contents.get(pathname) != null)
               palette.addImageData(new ImageData(
                  (byte[]) contents.get(pathname), pathname, useCache));
         }
         // Each palette becomes visible to paletteEntryIterator as soon as it is built, before the
         // rest of the archive is done.
         synchronized (this)
         {
            paletteEntries.add(palette);
         }
         if (listener != null)
            listener.progressAdvance(++done, palette.getTitle());
      }
      // Hidden only after a successful read; an IOException from the zip or a properties file
      // leaves the method before this point.
      if (listener != null)
         listener.progressHide();
   }
}
