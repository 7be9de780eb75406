package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Provides access to parts of the JWS runtime environment.
 *
 */
public class JWSUtils
{
    /**
     * Shared empty array that serves both as the parameter-type list for getMethod and as the
     * empty argument list for invoke.
     */
    private static final Class[] noArgs = new Class[0];

    private static boolean loadedOK = false;
    private static Class jctrl = null;
    private static Class cctrl = null;
    private static Class cwin  = null;
    private static Class helper = null;
    private static Method setControllerMethod = null;
    private static Method displayVersionMethod = null;
    private static Method displayHelpMethod = null;
    private static Method showConsoleIfEnabledMethod = null;
    private static Method getControllerMethod = null;
    private static Method getConsoleMethod = null;
    private static Method setConsoleMethod = null;
    private static Method createConsoleMethod = null;
    private static Method isConsoleVisibleMethod = null;
    private static Method showConsoleMethod = null;
    private static Method appendMethod = null;

    /**
     * Every class and method lookup must succeed for loadedOK to become true. Any Throwable, such
     * as a missing class outside a JWS runtime, leaves all console support switched off.
     */
    static
    {
        try
        {
            jctrl = Class.forName("com.sun.javaws.util.JavawsConsoleController");
            cctrl = Class.forName("com.sun.deploy.util.ConsoleController");
            cwin  = Class.forName("com.sun.deploy.util.ConsoleWindow");
            helper = Class.forName("com.sun.deploy.util.ConsoleHelper");

            setControllerMethod = helper.getMethod("setConsoleController",
                new Class[] { cctrl });
            displayVersionMethod = helper.getMethod("displayVersion",
                noArgs);
            displayHelpMethod = helper.getMethod("displayHelp",
                noArgs);

            getControllerMethod = jctrl.getMethod("getInstance",
                noArgs);
            getConsoleMethod = jctrl.getMethod("getConsole",
                noArgs);
            setConsoleMethod = jctrl.getMethod("setConsole",
                new Class[] { cwin });

            createConsoleMethod = cwin.getMethod("create",
                new Class[] { cctrl });
            isConsoleVisibleMethod = cwin.getMethod("isConsoleVisible",
                noArgs);
            showConsoleMethod = cwin.getMethod("showConsole",
                new Class[] { Boolean.TYPE });
            appendMethod = cwin.getMethod("append",
                new Class[] { Class.forName("java.lang.String") });

            // This is reached only after every lookup above has succeeded.
            loadedOK = true;
        }
        catch (Throwable ignored)
        {
            loadedOK = false;
            if (UtilDebug.JWS_CONSOLE.show())
            {
                Debug.message(JWSUtils.class, "<clinit>", Debug.getStackTrace(ignored));
            }
        }
    }


    /**
     * Tells the caller whether the Sun JWS console is available.  (The class
     * static initializer must have been able to load all of the needed class
     * and method objects.)
     *
     * @return true if the JWS console support code was successfully loaded
     */
    static public boolean isConsoleAvailable()
    {
        return loadedOK;
    }


    /**
     * Shows the JWS console.  If the JWS code was not successfully loaded, this
     * call has no effect.
     */
    static public void showConsole()
    {
        if (!loadedOK)
        {
            return;
        }

        try
        {
            Object controller = null;
            Object console = null;

            // getInstance is static, so it is invoked with a null target.
            controller = getControllerMethod.invoke(null, noArgs);
            console = getConsoleMethod.invoke(controller, noArgs);

            // A console is created and wired up only on the first call. Later calls only make the
            // existing console visible.
            if (console == null)
            {
                // Create the console object and assign it to the controller.
                console = createConsoleMethod.invoke(null, new Object[] { controller });
                setConsoleMethod.invoke(controller, new Object[] { console });

                // Register the console controller as the frontend for the ConsoleHelper.
                setControllerMethod.invoke(null, new Object[] { controller });

                // Redirect stdout/stderr into the console, then replay the
                // debug history so earlier output shows up there as well.
                RedirectStream rs = new RedirectStream();
                // Autoflush makes each println flush, and that flush is when RedirectStream passes
                // the buffered text to the console.
                PrintStream ps = new PrintStream(rs, true);
                PrintStream oldOut = System.out;
                PrintStream oldErr = System.err;

                System.setOut(ps);
                System.setErr(ps);

                // The debug log moves into the console only if it was writing to the old stderr. A
                // log pointed anywhere else is left alone.
                if (Debug.getLogStream() == oldErr)
                {
                    Debug.setLogStream(ps);
                }

                try
                {
                    // The old streams are closed on a best-effort basis. A failure to close must
                    // not stop the console from being shown.
                    oldOut.close();
                }
                catch (Throwable ignored)
                {
                    // Ignore...
                }

                // When stdout and stderr were the same stream, it is closed only once.
                if (oldErr != oldOut)
                {
                    try
                    {
                        oldErr.close();
                    }
                    catch (Throwable ignored)
                    {
                        // Ignore...
                    }
                }

                Object v = displayVersionMethod.invoke(null, noArgs);
                String s = (v == null) ? null : v + "\n";

                if (s != null)
                {
                    System.out.println(s);
                }

                v = displayHelpMethod.invoke(null, noArgs);
                s = (v == null) ? null : v + "\n";

                if (s != null)
                {
                    System.out.println(s);
                }

                // History is replayed after the redirection, so debug output written before the
                // console existed also appears in it.
                Debug.replayHistory(ps);
            }

            isConsoleVisibleMethod.invoke(console, noArgs);
            showConsoleMethod.invoke(console, new Object[] { Boolean.TRUE });
        }
        catch (Throwable ignored)
        {
            // Failures are logged and never passed to the caller.
            Debug.message(JWSUtils.class, "showConsole", Debug.getStackTrace(ignored));
        }
    }


    /**
     * Attempts to determine the location of the current JAR file and, given
     * that knowledge, what the JWS-managed cache directory is.
     *
     * @return the directory where JWS stores the downloaded resources
     */
    static public File getCacheDir()
    {
        // The cache directory is the parent directory of the JAR this class was loaded from. The
        // result is null when there is no local JAR or its parent is not a directory.
        File jar = getJarForClass(JWSUtils.class);

        if (jar == null)
        {
            return null;
        }

        String parent = jar.getParent();

        if (parent == null)
        {
            return null;
        }

        File result = new File(parent);

        if (!result.isDirectory())
        {
            return null;
        }

        return result;
    }


    /**
     * Try to determine which JAR file the given class was loaded from.
     * This is done by analyzing the resource URL of the class.
     *
     * @param c The class of interest
     * @return  The pathname for the JAR file, as a File object
     */
    static public File getJarForClass(Class c)
    {
        File result = null;

        try
        {
            // The resource path mirrors the class name. For example, com.dormelio.util.JWSUtils
            // becomes /com/dormelio/util/JWSUtils.class. A null URL fails below and ends in the
            // catch, which returns null.
            URL classURL = c.getResource("/" + c.getName().replace('.', '/') + ".class");

            if (!"jar".equalsIgnoreCase(classURL.getProtocol()))
            {
                // We were loaded from something other than a jar URL.
                return null;
            }

            // For a jar URL the file part looks like
            // "file:/cache/app.jar!/com/dormelio/util/JWSUtils.class".
            String path = classURL.getFile();

            if (path == null)
            {
                // This should never happen, but just in case...
                return null;
            }

            int hash = path.indexOf('#');

            if (hash >= 0)
            {
                // Strip off the fragment.
                path = path.substring(0, hash);
            }

            int ref = path.lastIndexOf('?');

            if (ref >= 0)
            {
                // Strip off the query suffix.
                path = path.substring(0, ref);
            }

            // Only JARs on the local file system can be mapped to a File.
            if (!path.startsWith("file:"))
            {
                // We were loaded from someplace other than the file system.
                return null;
            }

            // Strip off the URL scheme.
            path = path.substring(5);

            // Everything before the '!' is the JAR path. For example, "/cache/app.jar!/com/..."
            // yields "/cache/app.jar".
            int pos = path.indexOf('!');

            if ((pos < 0) || (pos >= path.length()))
            {
                // Oops, don't know where to find the pathname.
                return null;
            }

            // we probably have a properly escaped pathname now
            path = Compatibility.decodeURLPath(path.substring(0, pos), "UTF-8");

            // Have we found the pathname for the JAR file?
            result = new File(path);
        }
        catch (Throwable t)
        {
            Debug.exception(JWSUtils.class, "getCacheDir", t, true);
            result = null;
        }

        return result;
    }


    /**
     * Collects bytes until flush, then sends the accumulated text to the current console as a
     * single append.
     */
    private static class RedirectStream extends OutputStream
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
        Object[] appendArgs = new Object[1];

        public void write(int b) throws IOException
        {
            buf.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            buf.write(b, off, len);
        }

        public void flush() throws IOException
        {
            buf.flush();

            // The bytes are copied out before reset, so the next write starts from an empty
            // buffer.
            byte[] data = buf.toByteArray();

            buf.reset();

            // Bytes are decoded with the platform default charset.
            String str = new String(data);
            Object controller = null;
            Object console = null;

            try
            {
                // The console is looked up again on every flush rather than cached.
                controller = getControllerMethod.invoke(null, noArgs);
                console = getConsoleMethod.invoke(controller, noArgs);
                appendArgs[0] = str;

                appendMethod.invoke(console, appendArgs);
            }
            catch (Throwable t)
            {
                // PrintStream does not throw this IOException to its callers. It records it as an
                // error state instead.
                throw new IOException("Failed to send to console: " + t);
            }
        }
    }
}
