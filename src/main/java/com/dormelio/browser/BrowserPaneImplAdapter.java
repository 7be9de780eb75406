/*
 * Gives browser implementations shared listener bookkeeping and event dispatch, and leaves the
 * browser-specific operations abstract. Subclasses call the protected fire methods when
 * navigation, stopping, the current URL, the title or the back/forward state changes, and each
 * fire method delivers to every registered listener of the matching kind. Registration swaps in a
 * modified copy of the list under a lock, while dispatch iterates whatever list is current without
 * taking that lock. Frames are unsupported by default: hasFrameSupport reports false and the
 * two-argument openURL throws.
 */
package com.dormelio.browser;

import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Component;

/**
 * <code>BrowserPaneImplAdapter</code> provides listener support for <code>BrowserPaneImpl</code>
 * implementations.
 */
public abstract class BrowserPaneImplAdapter
    implements BrowserPaneImpl
{
    /**
     * Published listener lists are never changed in place; each add or remove replaces the field
     * with a new list, so an iteration already running keeps working on the old snapshot without a
     * ConcurrentModificationException.
     */
    private ArrayList navListeners = new ArrayList();
    private ArrayList uiListeners = new ArrayList();
    /**
     * Guards the check-clone-replace sequence so two concurrent adds cannot both clone the same
     * list and lose one of the additions.
     */
    private Object listenerLock = new Object();

    // ================== Listener Support ============================

    public void addNavigationListener(final NavigationListener l)
    {
        synchronized(listenerLock)
        {
            // contains compares with equals, so adding a listener that is already present does
            // nothing, and removing an absent one likewise does nothing.
            if(!navListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)navListeners.clone();
                nlist.add(l);
                navListeners = nlist;
            }
        }
    }

    public void removeNavigationListener(final NavigationListener l)
    {
        synchronized(listenerLock)
        {
            if(navListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)navListeners.clone();
                nlist.remove(l);
                navListeners = nlist;
            }
        }
    }

    /**
     * Builds one event that all listeners share. A listener that registers or unregisters from
     * inside onNavigate affects only later dispatches, because this loop iterates the list
     * captured here.
     */
    protected void fireOnNavigate(final String frame, final String url)
    {
        NavigationEvent e = new NavigationEvent(this, frame, url);
        NavigationListener l;

        Iterator i = navListeners.iterator();

        while(i.hasNext())
        {
            l = (NavigationListener)i.next();

            try
            {
                l.onNavigate(e);
            }
            catch(Throwable t)
            {
                // A listener that throws is logged and skipped, so the listeners after it still
                // receive the event.
                Debug.exception(this, "fireOnNavigate", t, true);
            }
        }
    }

    protected void fireOnNavigate(final String url)
    {
        // Passing a null frame makes getFrame on the delivered event return null.
        fireOnNavigate(null, url);
    }

    protected void fireStop()
    {
        NavigationListener l;

        // Reads the field once and iterates that snapshot without locking, so the listener calls
        // run outside listenerLock.
        Iterator i = navListeners.iterator();

        while(i.hasNext())
        {
            l = (NavigationListener)i.next();

            try
            {
                l.onStop();
            }
            catch(Throwable t)
            {
                Debug.exception(this, "fireStop", t, true);
            }
        }
    }

    public void addUIListener(final UIListener l)
    {
        synchronized(listenerLock)
        {
            if(!uiListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)uiListeners.clone();
                nlist.add(l);
                uiListeners = nlist;
            }
        }
    }

    public void removeUIListener(final UIListener l)
    {
        synchronized(listenerLock)
        {
            if(uiListeners.contains(l))
            {
                ArrayList nlist = (ArrayList)uiListeners.clone();
                nlist.remove(l);
                uiListeners = nlist;
            }
        }
    }

    protected void fireSetCurrentURL(final String url)
    {
        UIListener l;

        Iterator i = uiListeners.iterator();

        while(i.hasNext())
        {
            l = (UIListener)i.next();

            try
            {
                l.setCurrentURL(url);
            }
            catch(Throwable t)
            {
                Debug.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }

    protected void fireSetPageTitle(final String title)
    {
        UIListener l;

        Iterator i = uiListeners.iterator();

        while(i.hasNext())
        {
            l = (UIListener)i.next();

            try
            {
                l.setPageTitle(title);
            }
            catch(Throwable t)
            {
                Debug.exception(this, "fireSetPageTitle", t, true);
            }
        }
    }

    protected void fireSetBackEnabled(final boolean enabled)
    {
        UIListener l;

        Iterator i = uiListeners.iterator();

        while(i.hasNext())
        {
            l = (UIListener)i.next();

            try
            {
                l.setBackEnabled(enabled);
            }
            catch(Throwable t)
            {
                Debug.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }

    protected void fireSetFwdEnabled(final boolean enabled)
    {
        UIListener l;

        Iterator i = uiListeners.iterator();

        while(i.hasNext())
        {
            l = (UIListener)i.next();

            try
            {
                l.setFwdEnabled(enabled);
            }
            catch(Throwable t)
            {
                Debug.exception(this, "fireSetCurrentURL", t, true);
            }
        }
    }

    public boolean hasFrameSupport()
    {
        return(false);
    }

    /**
     * A subclass that reports true from hasFrameSupport also has to override this method, or
     * frame-targeted calls fail here.
     */
    public void openURL(final String frame, final String url)
    {
        throw(new java.lang.UnsupportedOperationException());
    }

    // =========== Abstract ==========================

    public abstract byte getInitState();

    public abstract void dispose();

    public abstract void stop();

    public abstract void goBack();

    public abstract void goForward();

    public abstract void openURL(final String url);

    public abstract Component getComponent();
}
