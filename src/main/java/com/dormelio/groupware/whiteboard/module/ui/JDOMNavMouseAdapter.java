package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.platform.Platform;

import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Mouse handling for the JDOM navigator tree. It shows a popup on the platform popup trigger and
 * routes double clicks to selectScreen, which does nothing here.
 */
public class JDOMNavMouseAdapter extends AbstractNavMouseAdapter
{
    /**
     * Constructor with context and an initial navigator.
     *
     * @param context Whiteboard context
     * @param nav the navigator
     */
    public JDOMNavMouseAdapter(WhiteboardContext context, AbstractNavigator nav)
    {
        super(context, nav);
    }

    /**
     * Handle the mouse press event.
     *
     * @param e mouse event
     */
    public void mousePressed(MouseEvent e)
    {
        if (Platform.isPopupTrigger(e))
        {
            // The controller is told the right button is consumed before the popup opens.
            if (context.getController().isRightButton(false, e))
                context.getController().consumeRightButton();

            managePopup(e);
        }
    }

    /**
     * Handle the mouse click event.
     *
     * @param e mouse event
     */
    public void mouseClicked(MouseEvent e)
    {
        // Event sources must be DndTree instances, or the cast throws.
        DndTree navTree = (DndTree)(e.getSource());
        int selectedRow = navTree.getRowForLocation(e.getX(), e.getY());
        TreePath selPath = navTree.getPathForLocation(e.getX(), e.getY());

        // -1 means the click hit no row, and then the selection is cleared.
        if (selectedRow != -1)
        {
            if (e.getClickCount() == 1)
            {
                // Single clicks are ignored.
            }
            else if (e.getClickCount() == 2)
            {
                selectScreen(selectedRow, selPath);
            }
        }
        else
        {
            navTree.clearSelection();
        }
    }

    /**
     * Handle the mouse release event.
     *
     * @param e mouse event
     */
    public void mouseReleased(MouseEvent e)
    {
    }

    /**
     * Handle the mouse enter event.
     *
     * @param e mouse event
     */
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
     * Handle the mouse exit event.
     *
     * @param e mouse event
     */
    public void mouseExited(MouseEvent e)
    {
    }

    private void managePopup(MouseEvent e)
    {
        DndTree navTree = (DndTree)(e.getSource());
        // Null when nothing is selected; it is passed to the popup unchanged.
        TreePath[] paths = navTree.getSelectionPaths();
        JDOMNavPopup popup = new JDOMNavPopup(navTree, context, "Explore", paths);
        popup.show(navTree, e.getX(), e.getY());
        // Registered with the navigator after it is shown.
        navigator.registerPopup(popup);
    }

    /**
     * Not used by this adapter.
     *
     * @param enable ignored
     */
    public void setEnabled(boolean enable) {}

    /**
     * Handle the mouse dragged event.
     *
     * @param e mouse event
     */
    public void mouseDragged(MouseEvent e)
    {
        DndTree navTree = (DndTree)(e.getSource());
        int selectedRow = navTree.getRowForLocation(e.getX(), e.getY());

        if (selectedRow < 0)
            return;
    }

    /**
     * Handle the mouse moved event.
     *
     * @param e mouse event
     */
    public void mouseMoved(MouseEvent e)
    {
    }


    /**
     * Perform action on tree node selection.
     *
     * @param rowIndex the tree node row
     * @param path the tree path
     */
    public void selectScreen(int rowIndex, TreePath path)
    {
    }
}
