package com.dormelio.groupware.whiteboard.dataModel;

import java.util.ArrayList;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tree model of the screens (or of a screen's tools) shown by the navigators.
 */
public class DisplayModel
    extends DefaultTreeModel
{
    private ArrayList viewers = new ArrayList(2);

    public DisplayModel(DisplayNode root)
    {
        super(root, true);
        root.model = this;
    }

    public DisplayNode getDisplayRoot()
    {
        return (DisplayNode)getRoot();
    }

    /** A tree that shows this model (its expansions are kept when peers are rebuilt). */
    public void addViewer(JTree tree)
    {
        if (!viewers.contains(tree))
            viewers.add(tree);
    }

    public JTree[] getViewers()
    {
        return (JTree[])viewers.toArray(new JTree[viewers.size()]);
    }
}
