/*
 * Works out, from one application path, where an office suite's launch program, application and
 * UNO class directory live, and checks that the class directory holds juh, jurt, ridl, sandbox and
 * unoil JARs. Setting the application path, directly or through loadProperties, always runs
 * initializePaths, which derives the other paths and may replace the stored application path. For
 * OS code 202, a bundle whose ID is org.OpenOffice.Start is cloned into the temp directory with
 * Application.scpt swapped for a packaged resource, and the clone's path is kept in tempAppPath. A
 * later call on such a temp path reuses or deletes that clone. isValid and isValidApp re-check the
 * filesystem on every call. The running flag is only stored for callers.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.MacOSXPlatform;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.Resource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class StarOfficeInformation
{
    /**
     * Passed to Platform.findAppByExtension to find the application now registered for this
     * extension, after a temp copy has been deleted.
     */
    public static final String STAR_OFFICE_EXTENSION = "sxi";
    /**
     * Compared with the bundle ID from getBundleID; a match makes initializePaths build a temp
     * copy of the bundle.
     */
    public static final String START_OPEN_OFFICE_ID = "org.OpenOffice.Start";

    private String starOfficeProgramPath;
    private String starOfficeApplicationPath;
    private String starOfficeClassPath;
    /**
     * On the OS code 202 branch, the path of the temp bundle copy, or null if none was built. On
     * other platforms it equals the program path. It is null when no usable path was found.
     */
    private String tempAppPath;
    /**
     * Changed only through setRunning and read only through isRunning.
     */
    private boolean running = false;

    /**
     * Class object filled in lazily inside each Debug.message call of the static methods, since
     * they have no this to pass as the message source.
     */
    static Class moduleClass;

    /**
     * A fresh instance is not valid: isValid fails because isValidApp rejects the empty
     * application path.
     */
    public StarOfficeInformation()
    {
        starOfficeProgramPath = "";
        starOfficeApplicationPath = "";
        starOfficeClassPath = "";
        tempAppPath = null;
        running = false;
    }

    /**
     * Goes through the setter so that the program, class and temp paths are derived from the
     * application path.
     */
    private StarOfficeInformation(String starOfficeApplicationPath)
    {
        setStarOfficeApplicationPath(starOfficeApplicationPath);
    }

    /**
     * Stores both paths as given and derives nothing, so starOfficeClassPath stays null and
     * isValid returns false until setStarOfficeApplicationPath runs.
     */
    private StarOfficeInformation(String starOfficeProgramPath, String starOfficeApplicationPath)
    {
        this.starOfficeProgramPath = starOfficeProgramPath;
        this.starOfficeApplicationPath = starOfficeApplicationPath;
        tempAppPath = null;
    }

    public String getStarOfficeProgramPath()
    {
        return starOfficeProgramPath;
    }

    private void setStarOfficeProgramPath(String starOfficeProgramPath)
    {
        this.starOfficeProgramPath = starOfficeProgramPath;
    }

    private boolean appIsTemporary()
    {
        boolean isTemporary;

        switch (Platform.getOS()) {
            case 202:
                isTemporary = starOfficeApplicationPath.startsWith(Platform.getTempDir().getPath());
                break;
            default:
                break;
        }

        isTemporary = false;

        return(isTemporary);
    }

    public String getStarApplicationPath()
    {
        return this.starOfficeApplicationPath;
    }

    /**
     * The path is stored first because initializePaths compares starOfficeProgramPath against it.
     * initializePaths may then overwrite it: it becomes "" for a missing file, or the path of
     * another app found by extension.
     */
    public void setStarOfficeApplicationPath(String starOfficeApplicationPath)
    {
        this.starOfficeApplicationPath = starOfficeApplicationPath;
        File file = new File(starOfficeApplicationPath);
        initializePaths(file);
    }

    public String getStarOfficeClassPath()
    {
        return starOfficeClassPath;
    }

    public String getTempAppPath()
    {
        return(tempAppPath);
    }

    /**
     * A missing key yields "", which initializePaths treats as a nonexistent file, so every path
     * is cleared.
     */
    public void loadProperties(Properties props, String prefix)
    {
        String path = props.getProperty(prefix + ".StarOfficeAppPath", "");

        setStarOfficeApplicationPath(path);
    }

    /**
     * Only the application path is saved, since the rest is rebuilt on load; with prefix "wb" the
     * key is "wb.StarOfficeAppPath".
     */
    public void saveProperties(Properties props, String prefix)
    {
        props.put(prefix + ".StarOfficeAppPath", starOfficeApplicationPath);
    }

    /**
     * True only if dir is an existing directory and all five JARs are regular files in it. A null
     * dir or any missing JAR gives false.
     */
    private static boolean containsJARs(File dir)
    {
        if (dir == null)
        {
            return false;
        }

        if (!dir.isDirectory())
        {
            return false;
        }

        if (!new File(dir, "juh.jar").isFile())
        {
            return false;
        }

        if (!new File(dir, "jurt.jar").isFile())
        {
            return false;
        }

        if (!new File(dir, "ridl.jar").isFile())
        {
            return false;
        }

        if (!new File(dir, "sandbox.jar").isFile())
        {
            return false;
        }

        if (!new File(dir, "unoil.jar").isFile())
        {
            return false;
        }

        return true;
    }

    /**
     * Probes candidate directories in a fixed order and returns the first that holds all the JARs.
     * The order is Contents/program/classes, Contents/MacOS/program/classes,
     * Contents/MacOS/classes, Contents/Resources/Java/program/classes,
     * Contents/Resources/Java/classes, Contents/Resources/Java itself, and finally program/classes
     * beside the bundle. It returns null if none matches.
     */
    private static File findMacClasses(File bundle)
    {
        File contents = new File(bundle, "Contents");
        File tmp = new File(new File(contents, "program"), "classes");

        if (containsJARs(tmp))
        {
            return tmp;
        }

        tmp = new File(new File(new File(contents, "MacOS"), "program"), "classes");

        if (containsJARs(tmp))
        {
            return tmp;
        }

        tmp = new File(new File(contents, "MacOS"), "classes");

        if (containsJARs(tmp))
        {
            return tmp;
        }

        File resJava = new File(new File(contents, "Resources"), "Java");
        tmp = new File(new File(resJava, "program"), "classes");

        if (containsJARs(tmp))
        {
            return tmp;
        }

        tmp = new File(resJava, "classes");

        if (containsJARs(tmp))
        {
            return tmp;
        }

        if (containsJARs(resJava))
        {
            return resJava;
        }

        File parent = new File(bundle.getParent());
        tmp = new File(new File(parent, "program"), "classes");

        if (containsJARs(tmp))
        {
            return tmp;
        }

        return null;
    }

    /**
     * Off OS code 202, the class directory is taken to be "classes" beside the executable without
     * checking it exists; for example /opt/suite/program/soffice gives /opt/suite/program/classes.
     */
    private static File findClassPath(File app)
    {
        switch (Platform.getOS())
        {
            case 202:
                return findMacClasses(app);
            default:
                return new File(app.getParent(), "classes");
        }
    }

    /**
     * Needs a non-null class path, an application that passes isValidApp, and all JARs in the
     * recorded class path. isValidApp checks the folder it finds itself, so both checks run
     * against the filesystem.
     */
    public boolean isValid()
    {
        if (starOfficeClassPath == null)
        {
            return false;
        }

        if (!isValidApp(starOfficeApplicationPath))
        {
            return false;
        }

        File classPath = new File(starOfficeClassPath);

        if (!containsJARs(classPath))
        {
            return false;
        }

        return true;
    }

    /**
     * Null or empty fails at once. On OS code 202 the application may be a directory bundle, so
     * existence is enough; elsewhere it must be a regular file.
     */
    public static boolean isValidApp(String applicationPath)
    {
        if ((applicationPath == null) || (applicationPath.length() == 0))
        {
            return false;
        }

        boolean available = true;
        File app = new File(applicationPath);

        switch (Platform.getOS())
        {
            case 202:
                available = app.exists();
                break;
            default:
                available = app.isFile();
                break;
        }

        // The class folder is looked up even when the application is missing; a null result
        // returns false before available is consulted.
        File folder = findClassPath(app);

        if (folder == null)
        {
            return false;
        }

        available = available && folder.isDirectory();

        // A class folder without all the JARs makes the app invalid, and the folder is logged when
        // STAROFFICE debugging is on.
        if (available && !containsJARs(folder))
        {
            available = false;

            if (WhiteboardDebug.STAROFFICE.show())
            {
                Debug.message(moduleClass == null ? moduleClass =
                        StarOfficeInformation.classForName(
                        "com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                        : moduleClass, "isValidApp",
                        "Could not find necessary JARs in " + folder);
            }
        }

        return available;
    }

    /**
     * Given the application path, calculate the program path, the
     * application path and the class path needed for operation.
     */
    private String initializePaths(File appPath)
    {
        File jarDir = null;

        // A null or nonexistent path resets all four paths, so isValid will return false.
        if ((appPath == null) || !appPath.exists())
        {
            starOfficeProgramPath = "";
            starOfficeApplicationPath = starOfficeProgramPath;
            starOfficeClassPath = "";
            tempAppPath = null;
        }
        else
        {
            switch (Platform.getOS())
            {
                case 202:

                    // A path inside the temp directory means a bundle copy made earlier by
                    // buildAppBundle.
                    if (appPath.getPath().startsWith(Platform.getTempDir().getPath()))
                    {
                        // The copy is kept as is, with every field unchanged, when it is the
                        // recorded copy and the program path still lies under the application path
                        // set just before this call.
                        if ((tempAppPath != null) && (starOfficeProgramPath != null) &&
                            tempAppPath.equals(appPath.getPath()) &&
                            starOfficeProgramPath.startsWith(starOfficeApplicationPath))
                        {
                            break;
                        }

                        try
                        {
                            // Otherwise the stale copy is deleted with rm -rf, and waitFor is
                            // given a limit of 8000.
                            Process proc = Runtime.getRuntime().exec(new String[]{ "rm", "-rf", appPath.getPath() });

                            ProcessUtils.ignoreProcessOutput(proc);
                            ProcessUtils.waitFor(proc, 8000, false);
                            File newExec = Platform.findAppByExtension(STAR_OFFICE_EXTENSION);
                            // Polls every 250 ms until the extension no longer resolves to the
                            // deleted copy; an interrupt ends the wait early.
                            while ((newExec != null) && appPath.getPath().equals(newExec.getPath()))
                            {
                                try
                                {
                                    Thread.currentThread().sleep(250);
                                }
                                catch (InterruptedException ex)
                                {
                                    break;
                                }
                                newExec = Platform.findAppByExtension(STAR_OFFICE_EXTENSION);
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any failure while deleting or polling becomes a RuntimeException
                            // that carries only the original message.
                            throw new RuntimeException(ex.getMessage());
                        }

                        // Falls back to whatever application is now registered for the extension;
                        // this may be null, which the next check handles.
                        appPath = Platform.findAppByExtension(STAR_OFFICE_EXTENSION);
                    }

                    if (appPath == null)
                    {
                        starOfficeProgramPath = "";
                        starOfficeApplicationPath = starOfficeProgramPath;
                        starOfficeClassPath = "";
                        tempAppPath = null;

                        break;
                    }

                    // The bundle ID decides below whether a starter copy must be built.
                    String id = ((MacOSXPlatform) (Object) MacCommonBase.getInstance()).getBundleID(appPath);
                    if (WhiteboardDebug.STAROFFICE.show())
                    {
                        Debug.message(this, "initializePaths",
                                "Found " + id + " at " + appPath);
                    }

                    // The default launch program inside the bundle is Contents/MacOS/soffice.
                    File efile = new File(appPath.getPath(), "Contents/MacOS/soffice");
                    starOfficeProgramPath = efile.getPath();
                    starOfficeApplicationPath = appPath.getPath();
                    jarDir = findClassPath(appPath);
                    if (jarDir != null)
                    {
                        starOfficeClassPath = jarDir.getPath();
                    }
                    else
                    {
                        starOfficeClassPath = "";
                    }
                    // For the starter bundle, the program is program/soffice in the bundle's
                    // parent; for example /Apps/Suite/Start.app gives /Apps/Suite/program/soffice.
                    if (START_OPEN_OFFICE_ID.equals(id))
                    {
                        starOfficeProgramPath =
                                appPath.getParent() + "/program/soffice";

                        // If the recorded copy still exists, tempAppPath is kept and no new
                        // copy is built.
                        if ((tempAppPath != null) && checkExecutable())
                        {
                            break;
                        }

                        if (WhiteboardDebug.STAROFFICE.show())
                        {
                            Debug.message(this, "initializePaths",
                                    "Processing OpenOffice starter: " + appPath);
                        }

                        // Clones the starter into the temp directory with Application.scpt
                        // replaced. A null result, meaning the copy failed, leaves tempAppPath
                        // null.
                        File tempAppFile = buildAppBundle(
                                appPath, new String[]{"Application.scpt"});

                        if (tempAppFile != null)
                        {
                            tempAppPath = tempAppFile.getPath();
                        }
                        else
                        {
                            tempAppPath = null;
                        }
                    }
                    break;

                default:
                    // Elsewhere the selected file serves as program path, application path and
                    // temp path alike.
                    starOfficeProgramPath = appPath.getPath();
                    starOfficeApplicationPath = starOfficeProgramPath;
                    jarDir = findClassPath(appPath);

                    if (jarDir != null)
                    {
                        starOfficeClassPath = jarDir.getPath();
                    }
                    else
                    {
                        starOfficeClassPath = "";
                    }
                    tempAppPath = starOfficeProgramPath;
                    break;
            }
        }

        // The debug line calls isValid, which repeats the filesystem checks.
        if (WhiteboardDebug.STAROFFICE.show())
        {
            Debug.message(this, "initializePaths", "prog path: " +
                    starOfficeProgramPath + "\n" + "    app path: " +
                    starOfficeApplicationPath + "\n" + "    temp app: " +
                    tempAppPath + "\n" + "    class path: " + starOfficeClassPath +
                    (isValid() ? " Valid" : " *** NOT VALID ***"));
        }

        // The program path is returned; setStarOfficeApplicationPath ignores it and relies on the
        // fields.
        return starOfficeProgramPath;
    }

    /**
     * Copy the given application bundle into the temp folder, replacing the
     * named files with this package's resources of the same name.
     */
    private static File buildAppBundle(File oldBundle, String[] resources)
    {
        // Load the replacement resources by name:
        HashMap resourceMap = new HashMap(resources.length);
        {
            for (int i = 0; i < resources.length; i++)
            {
                // The anonymous subclass is used only for its name, whose package part gives the
                // resource folder.
                Class thisClass = new Object()
                {
                }.getClass();
                String className = thisClass.getName();
                // Example: "com.dormelio.groupware.whiteboard.module.StarOfficeInformation$1"
                // becomes the resource
                // "com/dormelio/groupware/whiteboard/module/Application.scpt".
                String packageName = className.substring(0, className.lastIndexOf("."));
                String resName = packageName.replace('.', '/') + "/" + resources[i];

                try
                {
                    // A resource that is missing or fails to load is logged and skipped, so the
                    // file of that name keeps the ditto-copied content.
                    Resource res = new Resource(resName);

                    if (res.exists())
                    {
                        resourceMap.put(resources[i], res);
                    }
                    else
                    {
                        Debug.message(moduleClass == null ? moduleClass =
                                StarOfficeInformation.classForName(
                                "com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                                : moduleClass, "buildAppBundle",
                                "StarOfficeProcessingEngine.buildAppBundle: " +
                                "cannot find resource: " + resName);
                    }
                }
                catch (Exception ex)
                {
                    Debug.message(moduleClass == null ? moduleClass =
                            StarOfficeInformation.classForName(
                            "com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                            : moduleClass, "buildAppBundle",
                            "StarOfficeProcessingEngine.buildAppBundle: " +
                            "cannot find resource: " + resName);
                }
            }
        }

        // Clone the application, but replace the templates.
        File newFile;
        File newBundle = null;
        File newFolder = Platform.getTempDir();
        // These are parallel queues: each source folder waits in folders, paired with the
        // destination parent at the same position in parents, for a breadth-first walk.
        LinkedList folders = new LinkedList();
        LinkedList parents = new LinkedList();
        String[] childFileNames;

        folders.add(oldBundle);
        parents.add(newFolder);

        try
        {
            File destination = new File(newFolder, oldBundle.getName());
            // ditto copies the whole bundle, resource forks included, to temp/<bundle name>.
            // waitFor is given a limit of 120000, and a nonzero exit returns null.
            String[] dittoArgs = {"/usr/bin/ditto", "-rsrcFork", oldBundle.getPath(), destination.getPath()};

            if (WhiteboardDebug.STAROFFICE.show())
            {
                StringBuffer cmd = new StringBuffer(256);

                for (int ix = 0; ix < dittoArgs.length; ix++)
                {
                    cmd.append((ix > 0 ? " " : "") + dittoArgs[ix]);
                }

                Debug.message(moduleClass == null ? moduleClass =
                        StarOfficeInformation.classForName(
                        "com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                        : moduleClass, "buildAppBundle", "exec: " + cmd);
            }

            Process ditto = Runtime.getRuntime().exec(dittoArgs);

            ProcessUtils.ignoreProcessOutput(ditto);

            int exit = ProcessUtils.waitFor(ditto, 120000, true);

            if (exit != 0)
            {
                StringBuffer cmd = new StringBuffer(256);

                for (int ix = 0; ix < dittoArgs.length; ix++)
                {
                    cmd.append((ix > 0 ? " " : "") + dittoArgs[ix]);
                }

                Debug.message(moduleClass == null ? moduleClass =
                        StarOfficeInformation.classForName(
                        "com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                        : moduleClass, "buildAppBundle",
                        "Error processing: " + cmd + "\nExit status: " + exit);
                return null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // The first folder taken is the bundle itself, so newBundle becomes temp/<bundle name> and
        // is what gets returned.
        while (folders.size() > 0)
        {
            File folder = (File) folders.removeFirst();
            newFolder = (File) parents.removeFirst();
            newFolder = new File(newFolder, folder.getName());

            if (newBundle == null)
            {
                newBundle = newFolder;
            }

            // If any folder cannot be listed, the whole build returns null, even though the ditto
            // copy is already on disk.
            childFileNames = folder.list();

            if (childFileNames == null)
            {
                Debug.message(moduleClass == null ? moduleClass =
                        StarOfficeInformation.classForName(
                        "com.dormelio.groupware.whiteboard.module.StarOfficeInformation")
                        : moduleClass, "buildAppBundle",
                        "No Child File Names Returned from Folder.List");
                return null;
            }

            for (int j = 0; j < childFileNames.length; j++)
            {
                File oldFile = new File(folder, childFileNames[j]);

                newFile = new File(newFolder, oldFile.getName());

                try
                {
                    // Files are matched by simple name at any depth, so every file named
                    // Application.scpt anywhere in the bundle is overwritten. Other plain files
                    // stay as ditto copied, and folders are queued.
                    Resource res = (Resource) resourceMap.get(oldFile.getName());

                    if (res != null)
                    {
                        res.load();
                        res.save(newFile.getPath());
                    }
                    else if (oldFile.isDirectory())
                    {
                        folders.add(oldFile);
                        parents.add(newFolder);
                    }
                }
                catch (IOException e)
                {
                    // An I/O error on one file is printed and skipped; the walk continues with the
                    // remaining entries.
                    System.err.println("Cannot handle file: " + oldFile.getPath() + "\n" +
                            e.getMessage());
                }
            }
        }

        return newBundle;
    }

    /**
     * With no recorded copy there is nothing to check, so the result is false.
     */
    private boolean checkExecutable()
    {
      if (tempAppPath == null)
      {
        return(false);
      }

      return(checkExecutable(new File(tempAppPath)));
    }

    /**
     * On OS code 202 the executable may be a directory bundle, so existence suffices; elsewhere it
     * must be a regular file.
     */
    private boolean checkExecutable(File executable)
    {
        if (executable == null)
        {
            return (false);
        }

        switch (Platform.getOS())
        {
            case 202:
                return executable.exists();
            default:
                return executable.isFile();
        }
    }

    public boolean isRunning()
    {
      return(running);
    }

    public void setRunning(boolean running)
    {
      this.running = running;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lookup can sit
     * inside the conditional expressions passed to Debug.message.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
