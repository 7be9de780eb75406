package com.dormelio.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * <code>BrowserPane</code> loads a platform specific browser component. The candidate components
 * are tried in order:
 * <ul>
 *      <li/>Windows: <code>ProxyBrowserPaneImpl</code>, <code>JDICBrowserPaneImpl</code>,
 *           <code>WinBrowserPaneImpl</code>.
 *      <li/>MacOSX: <code>WebKitComponent</code>, <code>JDICBrowserPaneImpl</code>.
 * </ul>
 * For the generic platform <code>JDICBrowserPaneImpl</code> is used.
 */
public class BrowserPane
    implements BrowserPaneImpl
{
    /**
     * Try to load these browser components in this sequence.
     */
    private static final String[] WIN_CLS = new String[]
    {
        "com.dormelio.browser.proxy.ProxyBrowserPaneImpl",
        "com.dormelio.browser.jdic.JDICBrowserPaneImpl",
        "com.dormelio.browser.windows.WinBrowserPaneImpl"
    };

    /**
     * Try to load these browser components in this sequence.
     */
    private static final String[] MAC_CLS = new String[]
    {
        "com.dormelio.browser.macosx.WebKitComponent",
        "com.dormelio.browser.jdic.JDICBrowserPaneImpl"
    };

    /**
     * Try to load these browser components in this sequence.
     */
    private static final String[] GENERIC_CLS = new String[]
    {
        "com.dormelio.browser.jdic.JDICBrowserPaneImpl"
    };

    /**
     * Set by the last constructor that loaded a component, and shared by all panes, so the static
     * shutdown() can still reach the class after every pane is disposed.
     */
    private static Class implClass = null;
    /**
     * Null after dispose(). Every delegating method except getInitState then throws
     * NullPointerException.
     */
    private BrowserPaneImpl impl = null;

    /**
     * Create a <code>BrowserPane</code>.
     *
     * @throws InstantiationException thrown if a browser component cannot be loaded.
     */
    public BrowserPane()
        throws InstantiationException
    {
        String[] classes = null;

        // 1 is Windows, 2 is Mac OS X.
        switch(Platform.getPlatform())
        {
            case Platform.WINDOWS:  classes = WIN_CLS; break;
            case 2:  classes = MAC_CLS; break;
            default:
            {
                classes = GENERIC_CLS; break;
            }
        }

        if(classes == null)
        {
            throw new InstantiationException();
        }

        // Candidates are tried in array order and the first that loads and instantiates is used,
        // so each array lists the preferred component first.
        for(int i = 0; i < classes.length; ++i)
        {
            // Throwable is caught so that linkage errors, not only exceptions, fall through to the
            // next candidate.
            try
            {
                Class cls = Class.forName(classes[i]);

                // The cast runs before implClass is recorded, so a class that is not a
                // BrowserPaneImpl is skipped and shutdown() never calls it.
                impl = (BrowserPaneImpl)cls.newInstance();
                implClass = cls;

                if(BrowserDebug.SELECTION.show())
                {
                    Debug.message(new StringBuffer("Using ").append(classes[i]).append(" as browser component.").toString());
                }

                break;
            }
            catch(Throwable t)
            {
                if(BrowserDebug.BROWSER.show())
                {
                    Debug.message(this, "<init>", Debug.getStackTrace(t));
                }
            }
        }

        // impl is still null here only when every candidate failed.
        if(impl == null)
        {
            throw new InstantiationException();
        }
    }

    public void addNavigationListener(final NavigationListener l)
    {
        impl.addNavigationListener(l);
    }

    public void removeNavigationListener(final NavigationListener l)
    {
        impl.removeNavigationListener(l);
    }

    public void addUIListener(final UIListener l)
    {
        impl.addUIListener(l);
    }

    public void removeUIListener(final UIListener l)
    {
        impl.removeUIListener(l);
    }

    public Component getComponent()
    {
        return impl.getComponent();
    }

    public boolean hasFrameSupport()
    {
        return(impl.hasFrameSupport());
    }

    public void openURL(final String url)
    {
        impl.openURL(url);
    }

    public void openURL(final String frame, final String url)
    {
        impl.openURL(frame, url);
    }

    /**
     * Passes the String form on, so both overloads end in the same implementation call.
     */
    public void openURL(final URL url)
    {
        impl.openURL(url.toString());
    }

    public void goForward()
    {
        impl.goForward();
    }

    public void goBack()
    {
        impl.goBack();
    }

    public void stop()
    {
        impl.stop();
    }

    public void dispose()
    {
        impl.dispose();
        impl = null;
    }

    /**
     * After dispose() this reports INIT_FAILED instead of throwing.
     */
    public byte getInitState()
    {
        if(impl == null)
        {
            return(INIT_FAILED);
        }
        else
        {
            return impl.getInitState();
        }
    }

    /**
     * Call the static <code>shutdown</code> method of the loaded browser component class, if any.
     */
    public static void shutdown()
    {
        if(implClass == null)
        {
            return;
        }

        try
        {
            // Looks for a public no-argument static shutdown. A class without one, or one that
            // throws, is ignored.
            Method shut = implClass.getMethod("shutdown", null);
            shut.invoke(null, null);
        }
        catch(Throwable t){}
    }
}
