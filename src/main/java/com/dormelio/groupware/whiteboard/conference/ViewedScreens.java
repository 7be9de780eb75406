/*
 * Keeps track of which clients are viewing which screens, using three structures that must stay in
 * step. Each screen UID maps to a ScreenViewerList of client ids, and the same list objects are
 * kept in a second list sorted by viewer count. Each client id maps to the screen UIDs it views.
 * addViewedScreen and removeViewedScreen update all three together and then notify the registered
 * listeners, and the bulk removals (removeViewer, removeScreen, clear) reduce to repeated
 * removeViewedScreen calls, so listeners are told about every single pair removed.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ViewedScreens
{
    public static final boolean DEBUG_VIEWED_SCREENS = false;
    /**
     * Screen UID to its ScreenViewerList; a screen has an entry only while at least one client id
     * is in its list.
     */
    HashMap viewedByScreen = new HashMap();
    /**
     * The same ScreenViewerList objects as the values of viewedByScreen, re-sorted after every add
     * or remove so the most-viewed screen comes first.
     */
    LinkedList screensByImportance = new LinkedList();
    /**
     * Client id to a LinkedList of screen UIDs; the list may hold the same UID more than once if
     * the client added it repeatedly.
     */
    HashMap screensByClientId = new HashMap();
    LinkedList viewedScreenListeners = new LinkedList();
    WhiteboardContext context;

    /**
     * Client ids viewing one screen, tagged with the screen UID; compareTo orders lists by viewer
     * count, largest first.
     */
    public static class ScreenViewerList extends LinkedList
        implements java.lang.Comparable
    {
        private final ViewedScreens viewedScreens;
        Long uid;

        /**
         * The uid is required because getScreen and the debug output look objects up by it; a null
         * uid throws after the fields are set.
         */
        public ScreenViewerList(ViewedScreens screens, Long screenUID)
        {
            super();
            this.viewedScreens = screens;
            uid = screenUID;
            if (screenUID == null) {
                throw new RuntimeException
                    ("create ScreenViewerList with null uid");
            }
        }

        /**
         * Resolves the uid through the context's object manager on every call, giving null when
         * the mapped object is missing or not a ScreenModel, or when the lookup throws (which is
         * logged).
         */
        public ScreenModel getScreen()
        {
            try {
                Object obj =
                    viewedScreens.context.getObjectManager().getObjectFromMap
                    (uid);
                if (!(obj instanceof ScreenModel)) {
                    return null;
                }
                return (ScreenModel)obj;
            } catch (Exception e) {
                Debug.exception(this, "getScreen", e, true);
            }
            return null;
        }

        public Long getUID()
        {
            return uid;
        }

        /**
         * Returns the other list's size minus this one's, so sorting gives descending order; for
         * sizes 3 and 1, compare(list3, list1) is 1 - 3 = -2 and list3 sorts first.
         */
        public int compareTo(Object o)
            throws ClassCastException
        {
            if (o instanceof ScreenViewerList) {
                return ((ScreenViewerList)o).size() - size();
            }
            throw new ClassCastException("ScreenViewerList cannot " +
                "compare to: " + o.getClass().getName());
        }
    }

    /**
     * Walks screensByImportance but yields ScreenModel objects instead of the viewer lists, so
     * next() may return null for a screen whose object cannot be resolved.
     */
    public class ScreenIterator implements Iterator
    {
        Iterator iter;

        public ScreenIterator(Iterator i)
        {
            iter = i;
        }

        public boolean hasNext()
        {
            return iter.hasNext();
        }

        public Object next()
        {
            ScreenViewerList svl = (ScreenViewerList)iter.next();
            return svl.getScreen();
        }

        public void remove()
        {
            iter.remove();
        }
    }


    public ViewedScreens(WhiteboardContext con)
    {
        context = con;
    }

    public int getUniqueScreenCount()
    {
        return viewedByScreen.size();
    }

    /**
     * Returns -1 for a screen nobody views; since empty lists are removed, a viewed screen always
     * reports at least 1.
     */
    public int screenViewerCount(Long screen)
    {
        ScreenViewerList list = (ScreenViewerList)viewedByScreen.get(screen);
        if (list == null) {
            return -1;
        }
        return list.size();
    }

    /**
     * Hands back the sorted list itself, so callers see later re-sorting and removals.
     */
    List getViewedScreens()
    {
        return screensByImportance;
    }

    public boolean isScreenViewed(Long screen)
    {
        if (screen == null) {
            return false;
        }
        return viewedByScreen.containsKey(screen);
    }

    public boolean isScreenViewedByClient(Long screen, Short clientId)
    {
        LinkedList clientList = (LinkedList)screensByClientId.get(clientId);
        return (clientList != null && clientList.contains(screen));
    }

    public Iterator viewedScreenListIterator()
    {
        return new ScreenIterator(screensByImportance.iterator());
    }

    public List getScreensForClient(Short clientId)
    {
        return (List)screensByClientId.get(clientId);
    }

    /**
     * Tested on the per-client map; every add puts an entry in both maps and every list emptied by
     * a remove is dropped from its map.
     */
    public boolean isEmpty()
    {
        return screensByClientId.isEmpty();
    }

    public void removeViewer(Short clientId)
    {
        LinkedList screenList = (LinkedList)screensByClientId.get(clientId);
        if (screenList != null) {
            // Copied to an array because removeViewedScreen shrinks this list, and iterating it
            // directly would fail; duplicate UIDs in the copy are harmless because the while loop
            // simply finds nothing left on the second pass.
            Object[] screens = screenList.toArray();
            for (int i = 0; i < screens.length; i++) {
                // removeViewedScreen drops only one occurrence per call, so this loops until the
                // client holds no entry for the screen.
                while (isScreenViewedByClient((Long)screens[i], clientId)) {
                    removeViewedScreen((Long)screens[i], clientId);
                }
            }
        }
    }

    public void removeViewedScreen(Long screen, Short clientId)
    {
        if (screen == null) {
            return;
        }
        LinkedList list = (LinkedList)screensByClientId.get(clientId);
        if (list == null) {
            return;
        }
        // LinkedList.remove takes out only the first matching UID, so a screen added twice by the
        // same client stays listed once.
        if (!list.remove(screen)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                sb.append(Long.toHexString(((Long)list.get(i)).longValue()));
                if (i < list.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        if (list.isEmpty()) {
            screensByClientId.remove(clientId);
        }
        ScreenViewerList clients = (ScreenViewerList)viewedByScreen.get(screen);
        if (clients == null) {
            return;
        }
        // Removes one occurrence of the client id, matching the single occurrence taken from the
        // client's screen list above.
        clients.remove(clientId);
        if (clients.isEmpty()) {
            viewedByScreen.remove(screen);
            screensByImportance.remove(clients);
        }
        if (screensByImportance.size() > 1) {
            Collections.sort(screensByImportance);
        }
        // Listeners receive the viewer list even when it has just become empty and been unmapped,
        // so they can tell the screen is no longer viewed by its size.
        Iterator iter = viewedScreenListeners.iterator();
        while (iter.hasNext()) {
            ViewedScreensListener listener = (ViewedScreensListener)iter.next();
            listener.onRemoveViewedScreensChange(screen, clients, clientId);
        }
    }

    public void addViewedScreen(Long screen, Short clientId)
    {
        if (screen == null) {
            return;
        }
        LinkedList list = (LinkedList)screensByClientId.get(clientId);
        if (list == null) {
            list = new LinkedList();
            screensByClientId.put(clientId, list);
        }
        // Added without a duplicate check, so calling twice for the same pair records two entries
        // on both sides, each needing its own removal.
        list.add(screen);
        ScreenViewerList clients = (ScreenViewerList)viewedByScreen.get(screen);
        if (clients == null) {
            clients = new ScreenViewerList(this, screen);
            viewedByScreen.put(screen, clients);
            // A new screen is appended before clients.add, so it briefly has zero viewers; the
            // sort below then places it by its real count of 1.
            screensByImportance.add(clients);
        }
        clients.add(clientId);
        if (screensByImportance.size() > 1) {
            Collections.sort(screensByImportance);
        }
        Iterator iter = viewedScreenListeners.iterator();
        while (iter.hasNext()) {
            ViewedScreensListener listener = (ViewedScreensListener)iter.next();
            listener.onAddViewedScreensChange(screen, clients, clientId);
        }
    }

    public void removeScreen(Long screen)
    {
        ScreenViewerList clients = (ScreenViewerList)viewedByScreen.get(screen);
        if (clients != null) {
            // Snapshot of the viewers, since each removeViewedScreen call removes one id from this
            // list and may unmap it.
            Short[] array = new Short[clients.size()];
            array = (Short [])clients.toArray(array);
            for (int i = 0; i < array.length; i++) {
                removeViewedScreen(screen, array[i]);
            }
        }
    }

    public void clear()
    {
        // Keys are copied first because removeScreen unmaps each screen while this loop runs.
        Long[] screens = new Long[viewedByScreen.size()];
        screens = (Long[])viewedByScreen.keySet().toArray(screens);
        for (int i = 0; i < screens.length; i++) {
            removeScreen(screens[i]);
        }
    }

    /**
     * Debug dump of all three structures; screens are named through WBUtils.objectName with this
     * context.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("\nViewedScreens: viewedByScreen:\n");
        Iterator iter = viewedByScreen.values().iterator();
        while (iter.hasNext()) {
            ScreenViewerList list = (ScreenViewerList)iter.next();
            buf.append("  Screen: " + WBUtils.objectName(list.getUID(), context) + ", viewed by: ");
            Iterator iterList = list.iterator();
            while (iterList.hasNext()) {
                buf.append(iterList.next());
                if (iterList.hasNext()) {
                    buf.append(", ");
                }
            }
            buf.append("\n");
        }

        buf.append(" screensByImportance:\n");
        iter = screensByImportance.iterator();
        while (iter.hasNext()) {
            ScreenViewerList list = (ScreenViewerList)iter.next();
            buf.append("  Screen: " + WBUtils.objectName(list.getUID(), context) + ", viewed by: ");
            Iterator iterList = list.iterator();
            while (iterList.hasNext()) {
                buf.append(iterList.next());
                if (iterList.hasNext()) {
                    buf.append(", ");
                }
            }
            buf.append("\n");
        }

        buf.append(" screensByClientId:\n");
        iter = screensByClientId.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            buf.append("  ClientId: " + entry.getKey() + ": " +
                       ((LinkedList)entry.getValue()).size() + "\n");
            Iterator iterList = ((LinkedList)entry.getValue()).iterator();
            while (iterList.hasNext()) {
                buf.append(WBUtils.objectName((Long)iterList.next(), context));
                if (iterList.hasNext()) {
                    buf.append("\n   ");
                }
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * A listener already present (by equals) is not added again, so it is notified once per
     * change.
     */
    public void addViewedListener(ViewedScreensListener l)
    {
        if (!viewedScreenListeners.contains(l)) {
            viewedScreenListeners.add(l);
        }
    }

    public void removeViewedListener(ViewedScreensListener l)
    {
        viewedScreenListeners.remove(l);
    }

    /**
     * Lets callers signal a general change that addViewedScreen and removeViewedScreen do not
     * report themselves.
     */
    public void fireViewedChange()
    {
        Iterator iter = viewedScreenListeners.iterator();
        while (iter.hasNext()) {
            ViewedScreensListener listener = (ViewedScreensListener)iter.next();
            listener.onViewedChange();
        }
    }
}
