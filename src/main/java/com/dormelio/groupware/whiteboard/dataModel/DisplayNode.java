package com.dormelio.groupware.whiteboard.dataModel;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A whiteboard node as a tree shows it; its user object is the node.
 */
public class DisplayNode
    extends DefaultMutableTreeNode
{
    public DisplayNode()
    {
        super();
    }

    public DisplayNode(WBNode peer)
    {
        super(peer, peer == null || peer.isContainer());
    }

    public WBNode whiteboardPeer()
    {
        return (WBNode)getUserObject();
    }

    /** The display model this node's tree belongs to (kept by its root). */
    public DisplayModel getDisplayModel()
    {
        TreeNode root = getRoot();
        return root instanceof DisplayNode ? ((DisplayNode)root).model : null;
    }

    DisplayModel model = null;

    public String toString()
    {
        return whiteboardPeer() == null ? "" : whiteboardPeer().getDisplayName();
    }
}
