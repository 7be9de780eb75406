package com.dormelio.groupware.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a browser of the web tour shows: the top-level page and the page of each frame that has
 * moved since, in the order they moved. A stopped state shows nothing.
 */
public class BrowserState
{
    /** The top-level page, or null when stopped. */
    private String page = null;

    /** The frames' pages (frame name to URL). */
    private final Map frames = new LinkedHashMap();

    /**
     * The top level shows url; the frames of the page before are gone.
     */
    public synchronized void navigate(String url)
    {
        page = url;
        frames.clear();
    }

    /**
     * The frame frm shows url; a null or empty frame name is the top level.
     */
    public synchronized void navigate(String frm, String url)
    {
        if (frm == null || frm.equals("")) {
            navigate(url);
        } else {
            frames.put(frm, url);
        }
    }

    /**
     * Returns the top-level page, or null when stopped.
     */
    public String get()
    {
        return get(null);
    }

    /**
     * Returns what the frame frm shows (the top level for a null or empty name), or null.
     */
    public synchronized String get(String frm)
    {
        if (frm == null || frm.equals("")) {
            return page;
        }
        return (String) frames.get(frm);
    }

    /**
     * Shows nothing any more.
     */
    public synchronized void stop()
    {
        page = null;
        frames.clear();
    }

    public synchronized boolean isStopped()
    {
        return page == null && frames.isEmpty();
    }

    /**
     * Tells the listener the moves that bring other (nothing when null) to this state: a stop,
     * or a new page with all its frames, or the frames that differ.
     */
    public void update(BrowserState other, BrowserStateListener l)
    {
        String top;
        ArrayList moved;

        synchronized (this) {
            top = page;
            moved = new ArrayList(frames.entrySet());
        }
        if (top == null && moved.isEmpty()) {
            if (other != null && !other.isStopped()) {
                l.onStop();
            }
            return;
        }
        boolean newPage = (top != null && (other == null || !top.equals(other.get())));

        if (newPage) {
            l.onNavigate(top);
        }
        for (Iterator i = moved.iterator(); i.hasNext();) {
            Map.Entry f = (Map.Entry) i.next();

            if (newPage || other == null || !f.getValue().equals(other.get((String) f.getKey()))) {
                l.onFrameNavigate((String) f.getKey(), (String) f.getValue());
            }
        }
    }
}
