/*
 * For each tree viewer of a display node's model, records the expanded paths below that node as
 * pairs of viewer and whiteboard node, and later expands them again through each node's current
 * display peer. Storing the whiteboard node rather than its display node lets the expansion be
 * found again when the display nodes have been replaced.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import java.util.ArrayList;
import java.util.Enumeration;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Remembers which nodes below a display node the trees of its model show expanded, so they can
 * be expanded again after the node is rebuilt.
 */
public class ViewerExpansions
{
    private DisplayModel model;
    /**
     * Each entry is a two-element array holding the JTree and the WBNode at the end of an expanded
     * path.
     */
    private ArrayList expanded = new ArrayList();

    public ViewerExpansions(DisplayNode node)
    {
        model = node.getDisplayModel();
        if (model == null)
            return;
        JTree[] viewers = model.getViewers();
        for (int i = 0; i < viewers.length; i++)
        {
            Enumeration e = viewers[i].getExpandedDescendants(new TreePath(node.getPath()));
            // getExpandedDescendants gives null when the path is not expanded, hence the null
            // check.
            while (e != null && e.hasMoreElements())
            {
                TreePath path = (TreePath)e.nextElement();
                expanded.add(new Object[] {viewers[i], ((DisplayNode)path.getLastPathComponent()).whiteboardPeer()});
            }
        }
    }

    public void applyExpansions()
    {
        for (int i = 0; i < expanded.size(); i++)
        {
            Object[] entry = (Object[])expanded.get(i);
            DisplayNode peer = ((WBNode)entry[1]).getDisplayPeer();
            // A node with no display peer now is not shown, so its path is skipped.
            if (peer != null)
                ((JTree)entry[0]).expandPath(new TreePath(peer.getPath()));
        }
    }
}
