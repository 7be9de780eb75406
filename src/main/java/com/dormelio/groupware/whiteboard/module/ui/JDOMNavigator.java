package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;

/**
 * Closable internal frame that shows a given DisplayModel as a tree. It uses the same popup and
 * accelerator key handling as the main navigator.
 */
public class JDOMNavigator extends AbstractNavigator
{
    JDOMNavMouseAdapter mouseAdapter = null;

    /**
     * Private, so callers must supply a context.
     */
    private JDOMNavigator()
    {
        this(null, "Resource Explorer", null);
    }

    /**
     * Navigator showing the given display model as a tree in a closable
     * internal frame.
     *
     * @param context the whiteboard context
     * @param title The window (Internal Frame) title string
     * @param model The model shown by this Navigator
     */
    public JDOMNavigator(WhiteboardContext context, String title, DisplayModel model)
    {
        super(context, title);

        super.setModel(model);

        navigatorTree.setEditable(true);
        navigatorTree.setRootVisible(false);
        navigatorTree.setShowsRootHandles(true);

        navigatorTree.setCellRenderer( new ScreenCellRenderer(context) );

        // Disposed on close, unlike MainTreeNavigator, which is only hidden.
        setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        setClosable(true);

        mouseAdapter = new JDOMNavMouseAdapter(context, this);
        setMotionAdapter(mouseAdapter);

        // All key events are forwarded to MainTreeNavigator.processAcceleratorKey, which acts only
        // on KEY_RELEASED.
        navigatorTree.addKeyListener(this);
    }  // constructor (JDOM)

    /**
     * Shows the model and makes the navigator visible.
     *
     * @param parent the parent component
     */
    public void showModel(Component parent)
    {
        super.showModel(parent);
        setVisible(true);
    }

    /**
     * Releases the tree when the frame closes.
     */
    void frameClosing(InternalFrameEvent ife)
    {
        // After closing, any later use of navigatorTree in this instance sees null.
        navigatorTree = null;
    }

    /**
     * This navigator can always be closed.
     *
     * @return true
     */
    boolean canClose()
    {
        // Closing is always allowed, unlike MainTreeNavigator.canClose.
        return true;
    }

    /**
     * Handles navigator accelerator keys.
     *
     * @param e KeyEvent - the key event
     */
    public void keyTyped( KeyEvent e )
    {
        // Check for accelerator key, if yes, perform the macro.
    	MainTreeNavigator.processAcceleratorKey(e, navigatorTree, context);
    }

    /**
     * Handles navigator accelerator keys.
     *
     * @param e KeyEvent - the key event
     */
    public void keyPressed( KeyEvent e )
    {
        // Check for accelerator key, if yes, perform the macro.
    	MainTreeNavigator.processAcceleratorKey(e, navigatorTree, context);
    }

    /**
     * Handles navigator accelerator keys.
     *
     * @param e KeyEvent - the key event
     */
    public void keyReleased( KeyEvent e )
    {
        // Check for accelerator key, if yes, perform the macro.
    	MainTreeNavigator.processAcceleratorKey(e, navigatorTree, context);
    }
}  // JDOMNavigator
