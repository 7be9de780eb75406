/*
 * Builds one menu item per entry of ITEMS, each pasting with the relation code at the same index
 * of RELATIONS, and follows the context's screen clipboard to enable itself. pasteScreens copies
 * the clipboard array into a ScreenModel array and picks targets from the paths through
 * NavCopyAction.screens. It then hands both to ActionUtilities.pasteScreens.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.ScreenClipboardListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

/**
 * Pastes the screen clipboard after, before or into the screens of the paths (the shown screen
 * where no path names one). Enabled while the clipboard holds screens.
 */
public class NavPasteMenu
    extends WBAbstractJMenu
    implements ScreenClipboardListener
{
    static final String[] ITEMS = { "after", "before", "into" };
    /**
     * Paired with ITEMS by index, so both arrays must keep the same length and order; the
     * constructor reads RELATIONS[i] for each ITEMS entry.
     */
    static final int[] RELATIONS = { 1, 4, 8 };
    TreePath[] paths;

    public NavPasteMenu(WhiteboardContext context, Object parent)
    {
        super(context, parent, "NavPasteMenu");
        for (int i = 0; i < ITEMS.length; i++)
        {
            // A final copy per item, so each listener keeps its own relation.
            final int relation = RELATIONS[i];
            JMenuItem item = new JMenuItem(i18n.getString("NavPasteMenu." + ITEMS[i]));
            item.setName(ITEMS[i]);
            item.addActionListener(new ActionListener()
            {
                // Reads the paths field at click time, so the latest setPaths applies.
                public void actionPerformed(ActionEvent e) { pasteScreens(paths, NavPasteMenu.this.context, relation); }
            });
            add(item);
        }
        context.addScreenClipboardListener(this);
        // Takes the current contents at once instead of waiting for the next clipboard change.
        onScreenClipboard(context.getScreenClipboard());
    }

    public void setPaths(TreePath[] paths) { this.paths = paths; }

    public void onScreenClipboard(Object[] contents)
    {
        setEnabled(contents.length > 0);
    }

    /** An empty clipboard pastes nothing. */
    public static void pasteScreens(TreePath[] paths, WhiteboardContext context, int relation)
    {
        Object[] contents = context.getScreenClipboard();
        if (contents.length == 0)
            return;
        ScreenModel[] screens = new ScreenModel[contents.length];
        // Every clipboard element must be a ScreenModel; any other type makes arraycopy throw
        // ArrayStoreException.
        System.arraycopy(contents, 0, screens, 0, contents.length);
        ScreenModel[] targets = NavCopyAction.screens(paths);
        if (targets.length == 0)
            targets = new ScreenModel[] { context.getController().getScreen() };
        ActionUtilities.pasteScreens(targets, context, relation, screens);
    }
}
