/*
 * Class loader that, after setClassPath, sends every loadClass call to a URLClassLoader built over
 * the path entries, with this loader's parent as its parent; before that it loads as an ordinary
 * loader would.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.presentations;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Loads the office suite's loader class from the suite's own class path.
 */
public class StarOfficeClassLoader
    extends ClassLoader
{
    private URLClassLoader loader = null;

    private StarOfficeClassLoader(ClassLoader parent)
    {
        super(parent);
    }

    public static StarOfficeClassLoader StarOfficeClassLoaderFactory(ClassLoader parent)
    {
        return new StarOfficeClassLoader(parent);
    }

    /** The path (entries separated as the platform separates them) to load from. */
    public void setClassPath(String classPath)
    {
        ArrayList urls = new ArrayList();
        // A null path gives no tokens, so the new loader has no URLs and finds classes only
        // through the parent.
        for (StringTokenizer t = new StringTokenizer(classPath == null ? "" : classPath, File.pathSeparator); t.hasMoreTokens(); )
        {
            try
            {
                urls.add(new File(t.nextToken()).toURI().toURL());
            }
            catch (MalformedURLException e)
            {
                // An entry that cannot become a URL is logged and skipped; the others stay.
                com.dormelio.util.Debug.exception(this, "setClassPath", e, true);
            }
        }
        // Each call replaces any earlier loader.
        loader = new URLClassLoader((URL[])urls.toArray(new URL[urls.size()]), getParent());
    }

    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        return loader == null ? super.loadClass(name, resolve) : loader.loadClass(name);
    }
}
