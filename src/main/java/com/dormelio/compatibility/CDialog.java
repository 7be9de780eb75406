package com.dormelio.compatibility;

import com.dormelio.gui.ModalDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A <code>CDialog</code> extends the capabilities of <code>JDialog</code>
 * for platform idiosyncrasies.
 */
@SuppressWarnings({"serial"})
public class CDialog extends JDialog
{
    public CDialog()
    {
        super();
    }


    public CDialog(Frame owner)
    {
        super(owner);
    }


    public CDialog(Frame owner, boolean modal)
    {
        super(owner, modal);
    }


    public CDialog(Frame owner, String title)
    {
        super(owner, title);
    }


    public CDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
    }


    /**
     * Creates the dialog owned by the Frame that contains the given dialog.
     */
    public CDialog(Dialog owner)
    {
        // The owner must not be null, since its parent is read. The owner is replaced by its
        // nearest Frame ancestor, and if there is none, null is passed to JDialog as the owner.
        super(getParentFrame(owner));
    }


    public CDialog(Dialog owner, boolean modal)
    {
        super(getParentFrame(owner), modal);
    }


    public CDialog(Dialog owner, String title)
    {
        super(getParentFrame(owner), title);
    }


    public CDialog(Dialog owner, String title, boolean modal)
    {
        super(getParentFrame(owner), title, modal);
    }


    /**
     * Positions this dialog using the placement of {@link com.dormelio.gui.ModalDialog ModalDialog}.
     */
    public void setLocationRelativeTo(Component parent)
    {
        // Replaces JDialog's placement entirely; the superclass method is never called.
        ModalDialog.positionWindow(this, parent);

    }


    /**
     * Returns <code>false</code> if the dialog's parent Frame is iconified,
     * else returns whatever <code>JDialog</code> reports.
     * <p/>
     * This avoids needlessly displaying the dialog when the main application
     * frame is iconified.
     *
     * @return <code>false</code> if the dialog's parent Frame is iconified,
     *         else the superclass result.
     */
    @Override
    public boolean isShowing()
    {
        // Ensure we have the parent Frame
        final Frame frame = getParentFrame();

        // If a frame exists and is iconified, pretend nothing's being shown.
        if(frame != null)
        {
            // Only an iconified parent Frame hides the dialog. Any other state defers to JDialog.
            if(Compatibility.getFrameState(frame) == Frame.ICONIFIED)
            {
                return(false);
            }
        }

        // Otherwise return whatever the superclass thinks.
        return(super.isShowing());
    }


    // Walks up from this dialog's parent, not from the dialog itself.
    protected Frame getParentFrame()
    {
        return(getParentFrame(this));
    }


    // Starts at c's parent, so c is never returned even if it is a Frame. Returns null when no
    // ancestor is a Frame.
    private static Frame getParentFrame(Component c)
    {
        Container parent = c.getParent();

        while(parent != null)
        {
            if(parent instanceof Frame)
            {
                return((Frame)parent);
            }

            parent = parent.getParent();
        }

        return(null);
    }
}
