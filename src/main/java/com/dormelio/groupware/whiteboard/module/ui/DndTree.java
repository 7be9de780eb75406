package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.gui.CTree;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The navigators' tree. A screen (or tool) dragged onto another row takes that row's place:
 * before it when dragged up, after it when dragged down (a screen goes into another group this
 * way too, but never into itself).
 */
public class DndTree
    extends CTree
{
    private TreePath dragged = null;

    public DndTree()
    {
        super();
        listen();
    }

    public DndTree(TreeModel model)
    {
        super(model);
        listen();
    }

    private void listen()
    {
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                dragged = getPathForLocation(e.getX(), e.getY());
            }

            public void mouseReleased(MouseEvent e)
            {
                TreePath target = getPathForLocation(e.getX(), e.getY());
                if (dragged != null && target != null && !dragged.isDescendant(target))
                    move(peer(dragged), peer(target));
                dragged = null;
            }
        });
    }

    private static WBNode peer(TreePath path)
    {
        Object node = path.getLastPathComponent();
        return node instanceof DisplayNode ? ((DisplayNode)node).whiteboardPeer() : null;
    }

    /** The target's index is taken before the node leaves its place, so that a node dragged down lands after the target. */
    void move(WBNode node, WBNode target)
    {
        if (node == null || target == null || target.getParent() == null || node.getParent() == null
            || (node instanceof AbstractToolModel) != (target instanceof AbstractToolModel))
            return;
        WBNode from = node.getParent(), to = target.getParent();
        int index = target.getIndex();
        if (node instanceof AbstractToolModel)
        {
            if (from != to)
                return;
            ((AbstractToolModel)node).setZOrder(index);
            if (to instanceof ScreenModel)
                ((ScreenModel)to).insert((AbstractToolModel)node, index);
            else
                to.insert(node, index);
            return;
        }
        if (!(to instanceof ScreenModel))
            return;
        from.remove(node);
        ((ScreenModel)to).insert((ScreenModel)node, index);
    }
}
