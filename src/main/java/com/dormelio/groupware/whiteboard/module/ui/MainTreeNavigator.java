package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCopyAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCutAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavEmptyScreenClipboardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPasteMenu;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * Main screen navigator. It is hidden rather than disposed on close and shares the data model's
 * display model.
 */
public class MainTreeNavigator extends AbstractNavigator
{
    MainNavMouseAdapter mouseAdapter = null;

    private MainTreeNavigator()
    {
        this(null, "Screen Explorer");
    }

    /**
     * The Navigator is the scrolling tree view of the Whiteboard screen model.
     * The display model is created from the data model root if it does not
     * exist yet.
     *
     * @param context the whiteboard context
     * @param title The window (Internal Frame) title string
     */
    public MainTreeNavigator(WhiteboardContext context, String title)
    {
        super(context, title);

       // The display model is created once and stored in the data model, so later navigators reuse
       // it.
       if (context.getDataModel().getDisplayModel() == null)
       {
           context.getDataModel().setDisplayModel((
                   DisplayUtilities.createScreenTreeModel(
                           context.getDataModel().getRoot(),
                           context)));
       }

        setModel(context.getDataModel().getDisplayModel());

        // The tree is registered as a viewer of the shared display model.
        context.getDataModel().getDisplayModel().addViewer(navigatorTree);

        navigatorTree.setEditable(true);
        navigatorTree.setRootVisible(false);
        navigatorTree.setShowsRootHandles(true);

        ScreenCellRenderer screenCellRenderer = new ScreenCellRenderer(context);
        navigatorTree.setCellRenderer(screenCellRenderer);

        // The editor is given the same renderer instance the tree uses.
        TreeCellEditor editor = new ScreenCellEditor(navigatorTree, screenCellRenderer, context);
        navigatorTree.setCellEditor(editor);

        // Hidden on close, so the same instance can be shown again.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        setClosable(true);

        mouseAdapter = new MainNavMouseAdapter(context, this);
        setMotionAdapter(mouseAdapter);

        navigatorTree.addKeyListener(this);

        // Replace the tree's select-all action.
        Utils.actionMapPut(navigatorTree, "selectAll", new SelectAllAction(this));
    }

    /**
     * Does nothing, so the tree's own select-all binding is disabled. Shortcut plus A is handled
     * in processAcceleratorKey instead.
     */
    static class SelectAllAction extends AbstractAction
    {
        private final MainTreeNavigator navigator;

        SelectAllAction(MainTreeNavigator navigator)
        {
            this.navigator = navigator;
        }

        public void actionPerformed(ActionEvent e)
        {
        }
    }  // SelectAllAction

    /**
     * Selects, expands and scrolls to the given screen in the tree,
     * on the event thread.
     *
     * @param screen the screen to show
     */
    public void setScreen(ScreenModel screen)
    {
        // The tree selection is changed on the event thread.
        Runnable run = new SetScreenRunnable(screen, this);
        Debug.swingInvokeLater(run);
    }

    /**
     * Handles navigator accelerator keys.
     *
     * @param e KeyEvent - the key event
     */
    public void keyTyped( KeyEvent e )
    {
        processAcceleratorKey(e, navigatorTree, context);
    }

    /**
     * Handles navigator accelerator keys.
     *
     * @param e KeyEvent - the key event
     */
    public void keyPressed( KeyEvent e )
    {
        processAcceleratorKey(e, navigatorTree, context);
    }

    /**
     * Handles navigator accelerator keys.
     *
     * @param e KeyEvent - the key event
     */
    public void keyReleased( KeyEvent e )
    {
        processAcceleratorKey(e, navigatorTree, context);
    }

    /**
     * Called when the frame is closing.
     */
    void frameClosing(InternalFrameEvent ife)
    {
    	// The return value is ignored; only the controller side effect matters.
    	canClose();
    }

    /**
     * Turns off the posted screen navigator in the controller.
     *
     * @return always false
     */
    boolean canClose()
    {
    	if (context != null && context.getController() != null)
    	{
            if ( context.getController().getPostScreenNavigator() )
                context.getController().postScreenNavigator(false);
    	}

        // Returns false on every path.
        return false;
    }

    /**
     * Performs the navigation menu actions from the keyboard on key release:
     * delete/backspace deletes the selected screens, and menu shortcut key
     * combinations select, copy, cut, paste or empty the screen clipboard.
     *
     * @param event the key event
     * @param navigatorTree the navigator tree
     * @param context the whiteboard context
     */
    public static void processAcceleratorKey(KeyEvent event, DndTree navigatorTree, WhiteboardContext context)
    {
    	// This code gets the correct shortcut key (ctrl or command) based on
    	// the platform the software is running on.
    	Toolkit toolkit = Toolkit.getDefaultToolkit();
    	// The menu shortcut mask is Ctrl or Command, depending on the platform.
    	boolean controlDown = (toolkit.getMenuShortcutKeyMask() &  event.getModifiers()) != 0;

        // Only key releases act. The typed and pressed events that the key handlers also forward
        // are ignored, so each keystroke acts once.
        if( event.getID() == KeyEvent.KEY_RELEASED )
        {
            TreePath[] selectedPaths = navigatorTree.getSelectionPaths();
            // Delete or Backspace deletes only with a non-empty selection and no modifiers at all.
            // With the shortcut key held, these keys reach the switch and are ignored.
            if( (selectedPaths != null) && (selectedPaths.length > 0 )
                	&& (event.getModifiers() == 0)
                	&& (( event.getKeyCode() == KeyEvent.VK_DELETE)
                	|| (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) ))
            {
                DisplayUtilities.deleteScreens(selectedPaths, context);
            }
            else if( !controlDown )
            {
                // Keys without the shortcut modifier are ignored.
            }
            else
            	switch( event.getKeyCode() )
            	{
            	case KeyEvent.VK_A:
                    selectedPaths = navigatorTree.getSelectionPaths();
                    // Works on the current selection paths, which may be null.
                    DisplayUtilities.selectPeerScreens(selectedPaths, context, navigatorTree);
            		break;

            	case KeyEvent.VK_C:
                    selectedPaths = navigatorTree.getSelectionPaths();

                    NavCopyAction.copyScreens(selectedPaths, context);
            		break;

            	case KeyEvent.VK_E:
                    NavEmptyScreenClipboardAction.emptyScreenClipboard(context);
            		break;

            	case KeyEvent.VK_T:
                    selectedPaths = navigatorTree.getSelectionPaths();

                    // T and V both paste, passing 8 and 1 respectively as the last argument.
                    NavPasteMenu.pasteScreens(selectedPaths, context, 8);
            		break;

            	case KeyEvent.VK_V:
                    selectedPaths = navigatorTree.getSelectionPaths();

                    NavPasteMenu.pasteScreens(selectedPaths, context, 1);
            		break;

            	case KeyEvent.VK_X:
                    selectedPaths = navigatorTree.getSelectionPaths();

                    // Cut passes false as its last argument.
                    NavCutAction.cutScreens(selectedPaths, context, false);
            		break;

            	default:
            	    // Other keys are ignored.
            	}
        }
    }  // processAcceleratorKey

    /**
     * Selects, expands and scrolls to a screen in the navigator tree.
     */
    public class SetScreenRunnable implements Runnable
    {
        /**
         * Used only for the visibility check. The tree and context come from the enclosing
         * navigator.
         */
        Component comp;
        ScreenModel screen;

        public SetScreenRunnable(ScreenModel screen, Component comp)
        {
            this.screen = screen;
            this.comp = comp;
        }

        public void run()
        {
            // Nothing to select without a screen.
            if( screen == null)
                return;

            // No context while the component is showing: nothing to do.
            if( (context == null) && comp.isVisible() )
            {
                return;
            }

            // The screen may not have a display node yet.
            if( screen.getDisplayPeer() == null )
            {
                return;
            }

            // Path from the display model root down to the screen's display node.
            TreePath path =  new TreePath(context.getDataModel().getDisplayModel().getPathToRoot(screen.getDisplayPeer()));

            // Expands, then selects, then scrolls, so the selected row is visible.
            navigatorTree.expandPath(path);
            navigatorTree.setSelectionPath(path);
            navigatorTree.scrollPathToVisible(path);
        }
    }  // SetScreenRunnable
}  // MainTreeNavigator
