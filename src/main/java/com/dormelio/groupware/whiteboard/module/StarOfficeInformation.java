/*
 * Locates an office suite installation from a chosen path and derives the paths needed to use it:
 * the executable to launch, the application or bundle path, and the folder holding its JAR files.
 * Setting the application path, directly or through loadProperties, runs initializePaths. On Mac
 * OS X that step may copy a starter bundle into the temp directory, overlay a stored script
 * resource and record the copy in tempAppPath; elsewhere the classes folder is taken to sit beside
 * the chosen executable. isValid and isValidApp check that the application exists and that the
 * classes folder holds the five required JARs. Only the application path is persisted, and the
 * other paths are rebuilt from it on load.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.MacOSXPlatform;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.Resource;
import java.util.HashMap;
import java.util.LinkedList;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class StarOfficeInformation {

  /**
   * Extension handed to Platform.findAppByExtension to look up the application again after a stale
   * temp wrapper has been deleted.
   */
  public static final String STAR_OFFICE_EXTENSION = "sxi";

  /**
   * Bundle identifier of the starter bundle; only a bundle reporting this ID gets a temp copy
   * built by buildAppBundle.
   */
  public static final String START_OPEN_OFFICE_ID = "org.OpenOffice.Start";

  /**
   * Executable to launch: the chosen file on other systems, Contents/MacOS/soffice inside the
   * bundle on Mac OS X, or program/soffice beside the starter bundle.
   */
  private String starOfficeProgramPath;

  private String starOfficeApplicationPath;

  /**
   * Folder that held the required JARs when paths were last resolved; an empty string when none
   * was found, which makes isValid fail.
   */
  private String starOfficeClassPath;

  /**
   * On Mac OS X, the path of the temp copy of the starter bundle, or null when none was built; on
   * other systems the same as the program path.
   */
  private String tempAppPath;

  /** is the current application running? **/
  private boolean running = false;

  /**
   * Starts with empty paths and no temp app, so isValid reports false until a path is set.
   */
  public StarOfficeInformation() {
    super();
    starOfficeProgramPath = "";
    starOfficeApplicationPath = "";
    starOfficeClassPath = "";
    tempAppPath = null;
    running = false;
  }

  /**
   * Resolves every path from the given application path at construction time.
   */
  private StarOfficeInformation(String starOfficeApplicationPath) {
    super();
    setStarOfficeApplicationPath(starOfficeApplicationPath);
  }

  /**
   * Stores both paths as given without calling initializePaths, so starOfficeClassPath keeps its
   * default null and isValid returns false at its first check.
   */
  private StarOfficeInformation(String starOfficeProgramPath, String starOfficeApplicationPath) {
    super();
    this.starOfficeProgramPath = starOfficeProgramPath;
    this.starOfficeApplicationPath = starOfficeApplicationPath;
    tempAppPath = null;
  }

  public String getStarOfficeProgramPath() {
    return starOfficeProgramPath;
  }

  private void setStarOfficeProgramPath(String starOfficeProgramPath) {
    this.starOfficeProgramPath = starOfficeProgramPath;
  }


  /**
   * True only on Mac OS X when the application path lies under the platform temp directory, where
   * initializePaths treats a bundle as a wrapper built earlier.
   */
  private boolean appIsTemporary() {
    boolean isTemporary;
    switch (Platform.getOS()) {
      case 202: // Mac OS X
        isTemporary = starOfficeApplicationPath.startsWith(Platform.getTempDir().getPath());
        break;
      default:
        isTemporary = false;
        break;
    }
    return isTemporary;
  }


  /**
   * Returns the location of the StarOffice application.  On Windows, this is
   * the same as getStarOfficeProgramPath(), but on Mac OS X it will be
   * different due to bundle variations.
   */
  public String getStarApplicationPath() {
    return starOfficeApplicationPath;
  }

  /**
   * Attempt to set the path of StarOffice to <em>starOfficeApplicationPath</em>.
   * This method handles the necessary Mac OS X conversions, looking for the
   * real binary if necessary.
   */
  public void setStarOfficeApplicationPath(String starOfficeApplicationPath) {
    // The raw path is stored first, but initializePaths overwrites it in every branch except the
    // one that keeps an existing temp wrapper.
    this.starOfficeApplicationPath = starOfficeApplicationPath;
    File file = new File(starOfficeApplicationPath);
    initializePaths(file);
  }

  public String getStarOfficeClassPath() {
    return starOfficeClassPath;
  }

  public String getTempAppPath() {
    return tempAppPath;
  }

  /**
   * A missing key yields an empty path, which initializePaths treats as a nonexistent file and so
   * clears every path.
   */
  public void loadProperties(Properties properties, String keyprefix) {
    String path = properties.getProperty(keyprefix +
                                         ".StarOfficeAppPath", "");
    setStarOfficeApplicationPath(path);
  }

  /**
   * Only the application path is written; the program, class and temp paths are recomputed from it
   * on the next load.
   */
  public void saveProperties(Properties properties, String keyprefix) {
    properties.put(keyprefix + ".StarOfficeAppPath",
                   starOfficeApplicationPath);
  }

  /**
   * Requires dir to be an existing directory that directly contains all five JARs as regular
   * files; the first one missing returns false, and subfolders are not searched.
   */
  private static boolean containsJARs(File dir) {
    if (dir == null) {
      return false;
    }
    if (!dir.isDirectory()) {
      return false;
    }

    if (!(new File(dir, "juh.jar")).isFile()) {
      return false;
    }

    if (!(new File(dir, "jurt.jar")).isFile()) {
      return false;
    }

    if (!(new File(dir, "ridl.jar")).isFile()) {
      return false;
    }

    if (!(new File(dir, "sandbox.jar")).isFile()) {
      return false;
    }

    if (!(new File(dir, "unoil.jar")).isFile()) {
      return false;
    }
    return true;
  }

  /**
   * Probes fixed locations in order and returns the first that passes containsJARs:
   * Contents/program/classes, Contents/MacOS/program/classes, Contents/MacOS/classes,
   * Contents/Resources/Java/program/classes, Contents/Resources/Java/classes,
   * Contents/Resources/Java itself, then program/classes beside the bundle. Null means no layout
   * matched, and callers treat it as having no class path.
   */
  private static File findMacClasses(File bundle) {
    File contents = new File(bundle, "Contents");

    // try each known bundle layout in turn

    File tmp = new File(new File(contents, "program"), "classes");
    if (containsJARs(tmp)) {
      return tmp;
    }

    tmp = new File(new File(new File(contents, "MacOS"), "program"), "classes");
    if (containsJARs(tmp)) {
      return tmp;
    }

    tmp = new File(new File(contents, "MacOS"), "classes");
    if (containsJARs(tmp)) {
      return tmp;
    }

    File resJava = new File(new File(contents, "Resources"), "Java");

    tmp = new File(new File(resJava, "program"), "classes");
    if (containsJARs(tmp)) {
      return tmp;
    }


    tmp = new File(resJava, "classes");
    if (containsJARs(tmp)) {
      return tmp;
    }

    if (containsJARs(resJava)) {
      return resJava;
    }

    // The last probe looks in the bundle's parent folder, the same folder initializePaths uses for
    // the starter bundle's program/soffice.
    File parent = new File(bundle.getParent());
    tmp = new File(new File(parent, "program"), "classes");
    if (containsJARs(tmp)) {
      return tmp;
    }

    return null;
  }

  /**
   * On other systems the classes folder is taken as a sibling of the executable, e.g.
   * a/program/soffice gives a/program/classes; its existence is not checked here.
   */
  private static File findClassPath(File app) {
    if (Platform.getOS() == 202) {
      return findMacClasses(app);
    } else {
      return new File(app.getParent(), "classes");
    }
  }


  /**
   * Re-checks the files on disk rather than trusting the earlier lookup, so an installation
   * removed since then is reported as not valid.
   */
  public boolean isValid() {
    if (starOfficeClassPath == null) {
      return false;
    }
    return isValidApp(starOfficeApplicationPath) &&
      containsJARs(new File(starOfficeClassPath));
  }

  /**
   * Static check usable before any instance exists: the application must exist (any existing path
   * on Mac OS X, where a bundle is a directory; a regular file elsewhere), and its derived classes
   * folder must be a directory holding the required JARs.
   */
  public static boolean isValidApp(String applicationPath) {
    if (applicationPath == null || applicationPath.length() == 0) {
      return false;
    }

    boolean available = true;
    File app = new File(applicationPath);
    if (Platform.getOS() == 202) {
      available = app.exists();
    } else {
      available = app.isFile();
    }

    File folder = findClassPath(app);
    if (folder == null) {
      return false;
    }

    // The JAR check runs only if the application and folder passed, so the debug message is
    // printed only when the JARs alone are missing.
    available = available && folder.isDirectory();
    if (available) {
      if (!containsJARs(folder)) {
        available = false;
        if (WhiteboardDebug.STAROFFICE.show()) {
          Debug.message(StarOfficeInformation.class,
              "isValidApp",
              "Could not find necessary JARs in " + folder);
        }
      }
    }
    return available;
  }

  /**
   * Overwrites the path fields from appPath and returns the resulting program path; a null or
   * nonexistent path sets the three paths to empty strings and the temp path to null. On Mac OS X
   * a bundle under the temp directory is either kept as the current wrapper, or deleted and
   * replaced by whatever application findAppByExtension returns. A starter bundle gets a fresh
   * temp copy unless the recorded one still exists.
   */
  private String initializePaths(File appPath) {
    File file;
    File jarDir = null;
    if (appPath == null || !appPath.exists()) {
      starOfficeProgramPath = "";
      starOfficeApplicationPath = starOfficeProgramPath;
      starOfficeClassPath = "";
      tempAppPath = null;
    } else {
      switch (Platform.getOS()) {
        case 202: // Mac OS X

          // we need to handle two cases separately.  If the user points us to the
          // OpenOffice.org Start bundle, then we need to write an AppleScript-friendly
          // wrapper for it.  If the user points us to the non-interactive bundles
          // (bundles prefaced with OpenOffice.org), then launch that bundle directly.

          // A bundle inside the temp directory is a wrapper built earlier.
          if (appPath.getPath().startsWith(Platform.getTempDir().getPath())) {
            // The wrapper is kept only when it is the one recorded in tempAppPath and the program
            // path still begins with the application path; breaking here leaves the other fields
            // as they were.
            if (tempAppPath != null &&
                starOfficeProgramPath != null &&
                tempAppPath.equals(appPath.getPath()) &&
                starOfficeProgramPath.startsWith(starOfficeApplicationPath)) {
              // the wrapper is already set up.
              break;
            } else {
              // remove the stale wrapper and look up the application again.
              try {
                // Deletes the wrapper first so the later lookup cannot return it again; the wait
                // is capped at 8000 ms.
                Process proc = Runtime.getRuntime().exec(
                                   new String[] {"rm", "-rf", appPath.getPath()});
                ProcessUtils.ignoreProcessOutput(proc);
                ProcessUtils.waitFor(proc, 8000, false);

                File newExec;
                // Polls every 250 ms while the lookup still returns the deleted wrapper's path,
                // and stops on interrupt, on a different result or on null.
                while ((newExec = Platform.findAppByExtension(STAR_OFFICE_EXTENSION)) != null &&
                       appPath.getPath().equals(newExec.getPath())) {
                  try {
                    Thread.currentThread().sleep(250);
                  } catch (InterruptedException ie) {
                    break;
                  }
                }

              } catch (Exception e) {
                // Any failure is rethrown keeping only its message.
                throw new RuntimeException(e.getMessage());
              }
              // A null result here reaches the next check, which clears all paths.
              appPath = Platform.findAppByExtension(STAR_OFFICE_EXTENSION);
            }
          }
          if (appPath == null) {
            starOfficeProgramPath = "";
            starOfficeApplicationPath = starOfficeProgramPath;
            starOfficeClassPath = "";
            tempAppPath = null;
            break;
          }
          // The bundle ID decides further down whether this is the starter bundle.
          String id =
            ((MacOSXPlatform) MacCommonBase.getInstance()).getBundleID(appPath);
          if (WhiteboardDebug.STAROFFICE.show()) {
            Debug.message(this, "initializePaths", "Found " + id + " at " + appPath);
          }
          // Defaults assume a normal bundle with its executable at Contents/MacOS/soffice; the
          // starter case below replaces the program path.
          file = new File(appPath.getPath(), "Contents/MacOS/soffice");
          starOfficeProgramPath = file.getPath();
          starOfficeApplicationPath = appPath.getPath();
          jarDir = findClassPath(appPath);
          if (jarDir != null) {
            starOfficeClassPath = jarDir.getPath();
          } else {
            starOfficeClassPath = "";
          }
          // For the starter bundle the executable is looked up beside the bundle as
          // program/soffice, while the class path found above is kept.
          if (START_OPEN_OFFICE_ID.equals(id)) {
            starOfficeProgramPath =
              appPath.getParent() + "/program/soffice";
            // When a recorded wrapper still exists, tempAppPath is kept and no new copy is
            // built. Otherwise a new copy is built.
            if (tempAppPath != null && checkExecutable()) {
              break;
            } else {
              if (WhiteboardDebug.STAROFFICE.show()) {
                Debug.message(this, "initializePaths",
                              "Processing OpenOffice starter: " + appPath);
              }
              // Copies the bundle into the temp directory and overlays the stored script; a null
              // result leaves tempAppPath null.
              File tempAppFile =
                buildAppBundle(appPath,
                               new String[] {"Application.scpt"});
              if (tempAppFile != null) {
                tempAppPath = tempAppFile.getPath();
              } else {
                tempAppPath = null;
              }
            }
          }
          break;

        default:
          // The chosen file serves as program, application and temp path, so tempAppPath is
          // non-null after this branch.
          starOfficeProgramPath = appPath.getPath();
          starOfficeApplicationPath = starOfficeProgramPath;
          jarDir = findClassPath(appPath);
          if (jarDir != null) {
            starOfficeClassPath = jarDir.getPath();
          } else {
            starOfficeClassPath = "";
          }
          tempAppPath = starOfficeProgramPath;
          break;
      }
    }
    // The log line calls isValid, which checks the files on disk again, so turning on the debug
    // flag adds file-system work.
    if (WhiteboardDebug.STAROFFICE.show()) {
      Debug.message(this, "initializePaths",
                    "prog path: " + starOfficeProgramPath + "\n" +
                    "    app path: " + starOfficeApplicationPath + "\n" +
                    "    temp app: " + tempAppPath + "\n" +
                    "    class path: " + starOfficeClassPath +
                    (isValid() ? " Valid" : " *** NOT VALID ***"));
    }
    return starOfficeProgramPath;
  }

  /**
   * Builds a MacOSX Bundle from stored resources.
   */
  private static File buildAppBundle(File oldBundle, String[] resources) {
    /**
     * Iterate through our resources and build a map.  Should make searching for elements
     * quicker than trying to list elements constantly.
     **/
    HashMap resourceMap = new HashMap(resources.length);
    Resource res;
    // Each requested name is looked up as a resource in this class's package; a name that cannot
    // be found or loaded is logged and left out of the map, so that file stays as copied.
    for (int i = 0; i < resources.length; i++) {
      // The anonymous class's name carries this package, so the resource name becomes
      // com/dormelio/groupware/whiteboard/module/Application.scpt.
      Class thisClass = (new Object() {
      }).getClass();
      String className = thisClass.getName();
      String packageName = className.substring(0, className.lastIndexOf("."));
      String resName = packageName.replace('.', '/') + "/" + resources[i];
      try {
        res = new Resource(resName);
        if (res.exists()) {
          resourceMap.put(resources[i], res);
        } else {
          Debug.message(StarOfficeInformation.class, "buildAppBundle",
                        "StarOfficeProcessingEngine.buildAppBundle: cannot find resource: " +
                        resName);
        }
      } catch (Exception e) {
        Debug.message(StarOfficeInformation.class, "buildAppBundle",
                      "StarOfficeProcessingEngine.buildAppBundle: cannot find resource: " +
                      resName);
      }
    }
    File newBundle = null;

    // The copy goes to the temp directory under the old bundle's name, e.g. a bundle named X.app
    // becomes X.app inside the temp directory.
    File newFolder = Platform.getTempDir();
    LinkedList folders = new LinkedList();
    LinkedList parents = new LinkedList();

    // folders and parents form a breadth-first queue, pairing each source folder with the
    // destination parent it is mirrored into; the walk starts at the bundle itself.
    folders.add(oldBundle);
    parents.add(newFolder);

    try {
      File destination = new File(newFolder, oldBundle.getName());
      String[] dittoArgs = new String[] {"/usr/bin/ditto", "-rsrcFork",
                                         oldBundle.getPath(),
                                         destination.getPath()
      };

      if (WhiteboardDebug.STAROFFICE.show()) {
        StringBuffer cmd = new StringBuffer(256);

        for (int ix = 0; ix < dittoArgs.length; ix++) {
          cmd.append((ix > 0 ? " " : "") + dittoArgs[ix]);
        }

        Debug.message(StarOfficeInformation.class, "buildAppBundle",
                      "exec: " + cmd);
      }

      // ditto copies the whole bundle, including resource forks, with a wait of up to 120000 ms; a
      // nonzero exit status or any exception returns null, and the overlay walk is skipped.
      Process ditto = Runtime.getRuntime().exec(dittoArgs);
      ProcessUtils.ignoreProcessOutput(ditto);
      int exit = ProcessUtils.waitFor(ditto, 120000, true);

      if (exit != 0) {
        StringBuffer cmd = new StringBuffer(256);

        for (int ix = 0; ix < dittoArgs.length; ix++) {
          cmd.append((ix > 0 ? " " : "") + dittoArgs[ix]);
        }

        Debug.message(StarOfficeInformation.class, "buildAppBundle",
                      "Error processing: " + cmd +
                      "\nExit status: " + exit);
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    // Walk the copied bundle and overwrite matching files with the stored resources.

    while (folders.size() > 0) {
      // Each source folder taken from the queue maps to a folder of the same name under its paired
      // parent; the first one is the bundle root and becomes the return value.
      File folder = (File) folders.removeFirst();
      newFolder = (File) parents.removeFirst();

      newFolder = new File(newFolder, folder.getName());

      if (newBundle == null) {
        newBundle = newFolder;
      }

      // folder.list returns null when the path is not a directory or cannot be read, which aborts
      // the walk with null even though the copy already exists.
      String[] childFileNames = folder.list();
      if (childFileNames == null) {
        Debug.message(StarOfficeInformation.class, "buildAppBundle",
                      "No Child File Names Returned from Folder.List");
        return null;
      }
      for (int j = 0; j < childFileNames.length; j++) {
        File oldFile = new File(folder, childFileNames[j]);
        File newFile = new File(newFolder, oldFile.getName());

        try {
          // A file whose name matches a resource key is overwritten from that resource at any
          // depth; other directories are queued and other files stay as ditto copied them. A
          // failed write is printed and the walk continues.
          if ( (res = (Resource) resourceMap.get(oldFile.getName())) !=
              null) {
            res.load();
            res.save(newFile.getPath());
          } else if (oldFile.isDirectory()) {
            folders.add(oldFile);
            parents.add(newFolder);
          }
        } catch (IOException e) {
          System.err.println("Cannot handle file: " + oldFile.getPath() + "\n" +
                             e.getMessage());
        }
      }
    }
    return newBundle;
  }

  /**
   * With no recorded wrapper this returns false, so initializePaths builds a new copy.
   */
  private boolean checkExecutable() {
    if (tempAppPath == null) {
      return false;
    }
    return checkExecutable(new File(tempAppPath));
  }

  /**
   * Mac OS X accepts any existing path because an app bundle is a directory; other systems require
   * a regular file.
   */
  private boolean checkExecutable(File executable) {
    if (executable == null) {
      return false;
    } else if (Platform.getOS() == 202) {
      return executable.exists();
    }
    return executable.isFile();
  }

  /**
   * A flag for callers to set; in this class only the constructor and these two methods touch it.
   */
  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

}
