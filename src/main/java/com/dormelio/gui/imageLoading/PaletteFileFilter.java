package com.dormelio.gui.imageLoading;

import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Palette libraries: jar files (folders are shown so the chooser can browse).
 */
public class PaletteFileFilter extends FileFilter
{
   private static I18n i18n = new I18n(new Object() {});

   public boolean accept(File f)
   {
      return f.isDirectory() || f.getName().toLowerCase().endsWith(".jar");
   }

   public String getDescription()
   {
      return i18n.getString("PaletteFileFilter.description");
   }
}
