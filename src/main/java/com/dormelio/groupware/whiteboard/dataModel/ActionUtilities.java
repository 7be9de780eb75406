package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.util.I18n;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.tree.TreePath;

/**
 * What the screen menus and dialogs do to the screens: create screens and groups, name them,
 * order and prune selections, delete and paste screens, find where to go after a removal.
 */
public class ActionUtilities
{
    static I18n i18n = new I18n(new Object() { });

    /** The next free default name below parent ("Screen 3"), or a plain default without one. */
    public static String nextScreenName(ScreenModel parent)
    {
        ScreenModel root = parent == null ? null : parent.getRoot();
        int sequence = root instanceof ScreenRoot ? ((ScreenRoot)root).getNextScreenSequence() : 1;
        return i18n.getString("ActionUtilities.screenName", String.valueOf(sequence));
    }

    /**
     * count new screens of the default size, placed relative to the current screen (relation as in
     * determinePastedParents; at the end of the public screens without one); returns the last,
     * shown at once with gotoScreen.
     */
    public static ScreenModel newScreen(WhiteboardContext context, int relation, int count, boolean gotoScreen)
    {
        ScreenModel current = context.getController() == null ? null : context.getController().getScreen();
        ScreenPasteEntry entry = current == null ? new ScreenPasteEntry(context.getDataModel().getPublicScreens(), -1)
            : (ScreenPasteEntry)determinePastedParents(new ScreenModel[] {current}, context, relation).getFirst();
        ScreenModel screen = null;
        for (int i = 0; i < count; i++)
            screen = createScreen(nextScreenName(entry.screen), context, null, entry.screen, entry.index < 0 ? -1 : entry.index++, true);
        if (gotoScreen && screen != null && context.getController() != null)
            context.getController().gotoUIScreen(screen.getObjectID(), false);
        return screen;
    }

    /**
     * Makes a screen named name of the given size (the default size when null) and puts it below
     * parent at index (-1: at the end).
     */
    public static ScreenModel createScreen(String name, WhiteboardContext context, Dimension size,
        ScreenModel parent, int index, boolean shared)
    {
        ScreenModel screen = new ScreenModel(name, context);
        screen.setTemplate(context);
        screen.setOriginator();
        screen.setScreenSize(size == null ? WhiteboardContext.DEFAULT_SIZE : size);
        setPrivacy(screen, parent, context);
        context.getObjectManager().setObjectInMap(screen);
        parent.insert(screen, index);
        return screen;
    }

    /** The screen and the screens below it take the privacy of parent and its screen ACLs. */
    private static void setPrivacy(ScreenModel screen, ScreenModel parent, WhiteboardContext context)
    {
        screen.setPrivate(parent.isPrivate());
        if (parent.isPrivate())
            context.getDataModel().setPrivateScreenACLs(screen);
        else
            context.getDataModel().setPublicScreenACLs(screen);
        for (Iterator i = screen.iterateScreens(); i.hasNext(); )
            setPrivacy((ScreenModel)i.next(), parent, context);
    }

    /** A new public screen group with one screen. */
    public static ScreenRoot createScreenGroup(String name, WhiteboardContext context)
    {
        DataModel model = context.getDataModel();
        ScreenRoot root = new ScreenRoot(name, context);
        root.setTemplate(context);
        root.setOriginator();
        context.getObjectManager().setObjectInMap(root);
        model.setPublicRootACLs(root);
        model.addScreenGroup(root);
        createScreen(nextScreenName(root), context, null, root, 0, false);
        return root;
    }

    /** Where new screens go for each parent, relative to it (1 after, 2 at end, 4 before, 8 into). */
    public static LinkedList determinePastedParents(ScreenModel[] parents, WhiteboardContext context, int relation)
    {
        LinkedList list = new LinkedList();
        for (int i = 0; i < parents.length; i++)
        {
            ScreenModel screen = parents[i];
            if (screen == null)
                continue;
            WBNode up = screen.getParent();
            if (relation == 8 || !(up instanceof ScreenModel))
                list.add(new ScreenPasteEntry(screen, screen.getScreenCount()));
            else if (relation == 2)
                list.add(new ScreenPasteEntry((ScreenModel)up, up.getChildCount()));
            else
                list.add(new ScreenPasteEntry((ScreenModel)up, screen.getIndex() + (relation == 1 ? 1 : 0)));
        }
        return list;
    }

    /** The paths in tree order, each with a whiteboard peer. */
    public static TreePath[] orderPaths(TreePath[] paths, final WhiteboardContext context)
    {
        if (paths == null)
            return new TreePath[0];
        TreePath[] ordered = (TreePath[])paths.clone();
        Arrays.sort(ordered, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                Object[] pa = ((TreePath)a).getPath(), pb = ((TreePath)b).getPath();
                for (int i = 1; i < pa.length && i < pb.length; i++)
                {
                    int d = ((DisplayNode)pa[i - 1]).getIndex((DisplayNode)pa[i])
                        - ((DisplayNode)pb[i - 1]).getIndex((DisplayNode)pb[i]);
                    if (d != 0)
                        return d;
                }
                return pa.length - pb.length;
            }
        });
        return ordered;
    }

    /** Drops screens whose parent is also given. */
    public static ScreenModel[] pruneRootChildren(ScreenModel[] screens)
    {
        ArrayList kept = new ArrayList(Arrays.asList(screens));
        for (int i = 0; i < screens.length; i++)
            for (WBNode up = screens[i].getParent(); up != null; up = up.getParent())
                if (kept.contains(up))
                {
                    kept.remove(screens[i]);
                    break;
                }
        return (ScreenModel[])kept.toArray(new ScreenModel[kept.size()]);
    }

    public static TreePath[] pruneRootChildren(TreePath[] paths)
    {
        ArrayList kept = new ArrayList();
        for (int i = 0; i < paths.length; i++)
        {
            boolean child = false;
            for (int j = 0; j < paths.length; j++)
                if (i != j && paths[j].isDescendant(paths[i]) && !paths[j].equals(paths[i]))
                    child = true;
            if (!child)
                kept.add(paths[i]);
        }
        return (TreePath[])kept.toArray(new TreePath[kept.size()]);
    }

    /** Can the screens of the paths be made into a tree (each may create below its parent)? */
    public static boolean canCreateTree(WhiteboardContext context, TreePath[] paths)
    {
        if (paths == null || paths.length == 0)
            return false;
        for (int i = 0; i < paths.length; i++)
        {
            Object last = paths[i].getLastPathComponent();
            if (!(last instanceof DisplayNode) || !(((DisplayNode)last).whiteboardPeer() instanceof ScreenModel)
                || !((ScreenModel)((DisplayNode)last).whiteboardPeer()).canCreate())
                return false;
        }
        return true;
    }

    /** Deletes the screens of the groups that their own delete right allows (a file preloaded into a group then takes their place). */
    public static void deleteScreens(ScreenRoot[] roots, WhiteboardContext context)
    {
        for (int i = 0; i < roots.length; i++)
        {
            ArrayList screens = new ArrayList();
            for (Iterator s = roots[i].iterateScreens(); s.hasNext(); )
            {
                ScreenModel screen = (ScreenModel)s.next();
                if (screen.canDelete())
                    screens.add(screen);
            }
            for (Iterator s = screens.iterator(); s.hasNext(); )
                ((ScreenModel)s.next()).delete();
        }
    }

    /** Screens roots that are empty are removed (when remove), the others kept; the kept ones are returned. */
    public static ScreenModel[] removeScreenRoots(ScreenModel[] screens, boolean remove, WhiteboardContext context)
    {
        ArrayList kept = new ArrayList();
        for (int i = 0; i < screens.length; i++)
        {
            if (screens[i] instanceof ScreenRoot && remove)
                deleteScreens(new ScreenRoot[] {(ScreenRoot)screens[i]}, context);
            else
                kept.add(screens[i]);
        }
        return (ScreenModel[])kept.toArray(new ScreenModel[kept.size()]);
    }

    /**
     * Copies of the screens go below the targets (relation as in determinePastedParents), with the
     * privacy of where they go; returns the new screens.
     */
    public static LinkedList pasteScreens(ScreenModel[] targets, WhiteboardContext context, int relation, ScreenModel[] screens)
    {
        LinkedList pasted = new LinkedList();
        for (Iterator i = determinePastedParents(targets, context, relation).iterator(); i.hasNext(); )
        {
            ScreenPasteEntry entry = (ScreenPasteEntry)i.next();
            if (!entry.screen.canCreate())
                continue;
            for (int s = 0; s < screens.length; s++)
            {
                try
                {
                    ScreenModel copy = (ScreenModel)screens[s].clone();
                    setPrivacy(copy, entry.screen, context);
                    context.getObjectManager().setObjectInMap(copy);
                    entry.screen.insert(copy, entry.index++);
                    pasted.add(copy);
                }
                catch (CloneNotSupportedException e)
                {
                    com.dormelio.util.Debug.exception(ActionUtilities.class, "pasteScreens", e, true);
                }
            }
        }
        return pasted;
    }

    public static LinkedList pasteScreens(ScreenRoot[] targets, WhiteboardContext context, int relation, ScreenModel[] screens)
    {
        return pasteScreens((ScreenModel[])targets, context, relation, screens);
    }

    /** The first background tool of the screen, or null. */
    public static BackgroundTool getFirstBackground(ScreenModel screen)
    {
        for (Iterator i = screen.iterateTools(); i.hasNext(); )
        {
            Object tool = i.next();
            if (tool instanceof BackgroundTool)
                return (BackgroundTool)tool;
        }
        return null;
    }

    /** The screen of the screens that is or holds the object uid, or null. */
    public static ScreenModel isUIDInScreens(Long uid, ScreenModel[] screens)
    {
        for (int i = 0; i < screens.length; i++)
            if (isUIDInScreen(uid, screens[i]))
                return screens[i];
        return null;
    }

    public static boolean isUIDInScreen(Long uid, WBNode node)
    {
        if (uid == null || node == null)
            return false;
        if (uid.equals(node.getObjectID()))
            return true;
        for (Iterator i = node.iterateScreens(); i.hasNext(); )
            if (isUIDInScreen(uid, (WBNode)i.next()))
                return true;
        return false;
    }

    /**
     * Where to go after the removed nodes left parent at index: the screen now at that index, else
     * the one before it, else the parent itself when it is a screen, else the first screen of the
     * first group.
     */
    public static ScreenModel getGotoTarget(WBNode[] removed, int index, WBNode parent, Long current)
    {
        int count = parent.getChildCount();
        if (count > 0)
        {
            WBNode node = parent.getChildAt(Math.min(Math.max(index, 0), count - 1));
            if (node instanceof ScreenRoot)
                return ((ScreenRoot)node).getScreenDelegate();
            if (node instanceof ScreenModel)
                return (ScreenModel)node;
        }
        if (parent instanceof ScreenRoot)
            return ((ScreenRoot)parent).getScreenDelegate();
        if (parent instanceof ScreenModel)
            return (ScreenModel)parent;
        return null;
    }
}
