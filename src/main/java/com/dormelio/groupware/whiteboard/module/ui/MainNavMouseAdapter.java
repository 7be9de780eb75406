package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.platform.Platform;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Class handler of the navigator mouse click, drag and popup menu events.
 */
public class MainNavMouseAdapter extends AbstractNavMouseAdapter
{
    /**
     * Set on every click, and null when the click missed every row.
     */
    TreePath selPath = null;
    /**
     * Saved on press and restored on release, which undoes the move cursor set while dragging.
     */
    Cursor oldCursor = null;

    boolean enabled = true;
    /**
     * Last popup shown. setEnabled and enableItems act on it.
     */
    MainNavPopup popup = null;

    /**
     * This class implements both the MouseListener and
     * MouseMotionListener functions.
     */
    public MainNavMouseAdapter(WhiteboardContext context, AbstractNavigator nav)
    {
        super(context, nav);
    }

    /**
     * Listener service method
     */
    public void mousePressed(MouseEvent e)
    {
        DndTree navTree = (DndTree)(e.getSource());
        // Saved on every press, so a drag that ends anywhere restores the cursor.
        oldCursor = navTree.getCursor();

        if (Platform.isPopupTrigger(e))
        {
            if (context.getController().isRightButton(false, e))
                context.getController().consumeRightButton();

            managePopup(e);
            // Marks the popup-trigger press as handled for later listeners.
            e.consume();
        }
    }

    /**
     * Handle the mouse click event.
     *
     * @param e mouse event
     */
    public void mouseClicked(MouseEvent e)
    {
        DndTree navTree = (DndTree)(e.getSource());
        int selectedRow = navTree.getRowForLocation(e.getX(), e.getY());
        selPath = navTree.getPathForLocation(e.getX(), e.getY());

        // -1 means no row was hit.
        if ( selectedRow != -1 )
        {
            if(e.getClickCount() == 1)
            {
                // Single clicks are ignored.
            }
            else if(e.getClickCount() == 2)
            {
                selectScreen(selectedRow, selPath);
            }
        }
        else
        {
            // A click below the tree paths clears the selection,
            // unless the event was already consumed.
            if( !e.isConsumed() )
                navTree.clearSelection();
        }

        // Every click moves focus to the tree, so later key events go to it.
        navTree.requestFocus();
    }

    /**
     * Handle the mouse release event; restores the cursor saved on press.
     *
     * @param e mouse event
     */
    public void mouseReleased(MouseEvent e)
    {
        if (oldCursor != null)
        {
            DndTree navTree = (DndTree)(e.getSource());
            navTree.setCursor(oldCursor);
            // Cleared so that a release without a new press changes nothing.
            oldCursor = null;
        }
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

    /**
     * Shows the move cursor while dragging over a row.
     *
     * @param e mouse event
     */
    public void mouseDragged(MouseEvent e)
    {
        DndTree navTree = (DndTree)(e.getSource());
        int selectedRow = navTree.getRowForLocation(e.getX(), e.getY());

        if (selectedRow < 0)
            return;

        // The move cursor is set only over a row, and stays until the next release.
        navTree.setCursor( Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) );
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
     * Enables or disables the popup menu; disabling hides an open popup.
     *
     * @param enable true to enable the popup menu
     */
    public void setEnabled(boolean enable)
    {
        // Enabling does not reopen a popup. Disabling hides the open popup and drops it.
        enabled = enable;
        if (popup != null)
        {
            if (!enable)
            {
                popup.setVisible(false);
                popup = null;
            }
        }
    }

    /**
     * Pop menu functionality.
     *
     * @param e MouseEvent - the mouse event
     */
    private void managePopup(MouseEvent e)
    {
        // While disabled, no popup is shown and the popup field is left unchanged.
        if (!enabled)
            return;

        DndTree navTree = (DndTree)(e.getSource());
        TreePath[] paths = navTree.getSelectionPaths();

        popup = new MainNavPopup(navTree, context, "Navigation", paths);

        popup.show(navTree, e.getX(), e.getY());
        navigator.registerPopup(popup);
    }  // managePopup

    public void selectScreen(int rowIndex, TreePath path)
    {
        // The double-clicked leaf must be a DisplayNode whose peer is a ScreenModel, or the cast
        // throws.
        Object leaf = path.getLastPathComponent();

        if( leaf instanceof DisplayNode)
    	{
            DisplayNode node = (DisplayNode)leaf;

        // Bring the screen selected in the Navigator
        // to the front in the Whiteboard.
            context.getController().gotoUIScreen(
        		((ScreenModel)node.whiteboardPeer()).getObjectID(),
                    false );
        }
    }  // selectScreen

    public void enableItems()
    {
        // Refreshes the items of the last popup shown, if any.
        if (popup != null)
            popup.setPaths();
    }
}
