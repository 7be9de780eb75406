/*
 * Swing file chooser filter that accepts directories and files whose extension matches the stored
 * one case-insensitively, or every file when the extension is "*". Its description comes from I18n
 * under differing keys or is supplied directly.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class WBFileFilter extends FileFilter
{
  private String ext = "*";
  private String description = null;

  /**
   * The I18n key is the simple class name plus ".description", for example
   * "WBFileFilter.description".
   */
  public WBFileFilter(String extension)
  {
    ext = extension;
    String className = getClass().getName();
    int lastPeriodIndex = className.lastIndexOf(".");
    I18n i18n = new I18n(this);
    String desc = className.substring(lastPeriodIndex + 1);
    description = i18n.getString(desc + ".description");
  }

  public WBFileFilter(I18n i18n, String extension)
  {
    // Unlike the one-argument constructor, this one uses the fully qualified class name in the
    // key.
    description = i18n.getString(getClass().getName() + ".description");
    ext = extension;
  }

  public WBFileFilter(String description, String extension)
  {
    this.description = description;
    ext = extension;
  }

  public boolean accept(File f)
  {
    if (f == null)
    {
      return false;
    }

    // Null is rejected. Directories always pass, so the chooser can still navigate into folders.
    return f.isDirectory() || ext.equals("*") || ext.equalsIgnoreCase(Utils.getExtension(f));
  }

  public String getSuffix()
  {
    return ext;
  }

  public String getDescription()
  {
    return description;
  }
}
