package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * An extension of "*" accepts every file.
 */
public class WBFileFilter extends FileFilter {
  /**
   * extension to be accepted
   */
  private String ext = "*";
  /**
   * file description
   */
  private String description = null;

  /**
   * Construct a file filter for the specified extension.
   *
   */
  public WBFileFilter(String extension) {
    super();
    ext = extension;

    // The key comes from the simple class name, such as "WBFileFilter.description". A subclass
    // looks up its own name.
    String className = this.getClass().getName();
    int lastPeriodIndex = className.lastIndexOf(".");
    I18n i18n = new I18n(this);
    String desc = className.substring(lastPeriodIndex + 1);
    description = i18n.getString(desc + ".description");
  }

  /**
   * Construct a file filter for the specified extension.
   */
  public WBFileFilter(I18n i18n, String extension) {
    super();

    // Unlike the one-argument constructor, this one uses the fully qualified name:
    // "com.dormelio.groupware.whiteboard.module.WBFileFilter.description".
    description = i18n.getString(getClass().getName() + ".description");
    ext = extension;
  }

  /**
   * Construct a file filter for the specified extension.
   */
  public WBFileFilter(String description, String extension) {
    super();

    this.description = description;
    ext = extension;
  }

  /**
   * Return true if this filter should allow the given file.  The filter
   * will allow the file if it ends with this filter's extension (case is
   * ignored).  If all file extensions are to be allowed, the extension
   * <code>"*"</code> may be used.  This filter also
   * allows directories in order to make all files in the same directory
   * available for selection.
   *
   * @param f  a File object to check against this filter.
   */
  public boolean accept(File f) {
    if (f == null) {
      return false;
    } else if (f.isDirectory()) {
      // Directories always pass, whatever the extension.
      return true;
    } else {
      // "*" must match exactly; a real extension matches regardless of case.
      return (ext.equals("*") || ext.equalsIgnoreCase(Utils.getExtension(f)));
    }
  }

  /**
   * Return the suffix to be accepted by this filter.
   *
   * @return  the suffix (file extension) to be accepted by this filter.
   */
  public String getSuffix() {
    return ext;
  }

  /**
   * Return the file description.
   *
   * @return  the file description.
   */
  public String getDescription() {
    return description;
  }
}
