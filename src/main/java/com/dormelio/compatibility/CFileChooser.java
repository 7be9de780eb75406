package com.dormelio.compatibility;

import com.dormelio.util.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

/**
 * This class wraps the JFileChooser class to make up for flaws.
 */
@SuppressWarnings({"serial"})
public class CFileChooser extends JFileChooser
{
    // The dialog from the last showDialog call. It stays set after being hidden, so setDialogTitle
    // and the approve and cancel handlers keep acting on it.
    private JDialog cfcDialog = null;
    // Written by approveSelection or cancelSelection while the dialog is up, and read by
    // showDialog after the modal show returns.
    private int cfcReturnValue = JFileChooser.ERROR_OPTION;

    // Lazily filled cache of the java.awt.Frame class, set on the first showDialog whose parent is
    // not itself a Frame.
    static Class frameClass;


    public CFileChooser()
    {
    }


    public CFileChooser(File curDir)
    {
        super(curDir);
    }


    public CFileChooser(File curDir, FileSystemView fsv)
    {
        super(curDir, fsv);
    }


    public CFileChooser(FileSystemView fsv)
    {
        super(fsv);
    }


    public CFileChooser(String curDir)
    {
        super(curDir);
    }


    public CFileChooser(String curDir, FileSystemView fsv)
    {
        super(curDir, fsv);
    }


    public int showDialog(final Component parent, final String approveButtonText)
    {
        // A custom approve button text makes this a custom dialog.
        if(approveButtonText != null)
        {
            // A null text leaves the current approve text and dialog type unchanged.
            setApproveButtonText(approveButtonText);
            setDialogType(JFileChooser.CUSTOM_DIALOG);
        }

        // Get the Frame of our "parent" Component.
        final Frame frame = parent instanceof Frame ? (Frame)parent :
                           (Frame)SwingUtilities.getAncestorOfClass(frameClass == null ?
                            (frameClass = classForName("java.awt.Frame")) : frameClass, parent);

        // Create the modal dialog.
        String title = null;

        // An explicit title wins. Otherwise the UI delegate supplies the default for the current
        // dialog type.
        if(getDialogTitle() != null)
        {
            title = getDialogTitle();
        }
        else
        {
            title = this.getUI().getDialogTitle(this);
        }

        // Modal, so show() blocks until approveSelection or cancelSelection hides it. frame is
        // null when parent has no Frame ancestor.
        cfcDialog = new CDialog(frame, title, true);

        // Add our filechooser to the modal dialog.
        Container contentPane = cfcDialog.getContentPane();

        contentPane.setLayout(new BorderLayout());
        // Adding the chooser to a new dialog removes it from any container it was in before.
        contentPane.add(this, BorderLayout.CENTER);

        // Pack before positioning so the placement uses the packed size.
        cfcDialog.pack();

        // Position this modal dialog relative to the parent Component.
        cfcDialog.setLocationRelativeTo(parent);

        // A dialog closed without approving or cancelling reports an error.
        cfcReturnValue = JFileChooser.ERROR_OPTION;

        // Display the dialog and wait for user input.
        cfcDialog.show();

        // Release the native resources of the hidden dialog.
        cfcDialog.dispose();

        // Return the results of whatever the user selected.
        return cfcReturnValue;
    }


    /**
     * Multiple selection is always disabled; asking for it only logs a warning.
     *
     * @param enabled - Multiple selection support.
     */
    public void setMultiSelectionEnabled(boolean enabled)
    {
        if(enabled)
        {
            Debug.message(this, "setMultiSelectionEnabled", "WARNING: Swing 1.1 does not support multiple selection mode");
        }

        // Always passes false, whatever the argument.
        super.setMultiSelectionEnabled(false);
    }


    /**
     * Sets the title of the chooser, and of its modal dialog if one is shown.
     *
     * @param dialogTitle - Modal dialog title.
     */
    public void setDialogTitle(String dialogTitle)
    {
        // See if we have a modal dialog to set.
        if(cfcDialog != null)
        {
            // Set the title to be the string passed to us.
            cfcDialog.setTitle(dialogTitle);
        }

        // Call super so our value is set in the inherited variable.
        super.setDialogTitle(dialogTitle);
    }


    /**
     * Records the approve result and hides the modal dialog.
     */
    public void approveSelection()
    {
        // Save the return value in case someone asks.
        cfcReturnValue = JFileChooser.APPROVE_OPTION;

        // See if the modal dialog is up.
        if(cfcDialog != null)
        {
            // Hide the modal dialog.
            cfcDialog.setVisible(false);
        }

        // Now call super so the rest of JFileChooser functionality works as intended.
        super.approveSelection();
    }


    /**
     * Records the cancel result and hides the modal dialog.
     */
    public void cancelSelection()
    {
        // Save the return value in case someone asks.
        cfcReturnValue = JFileChooser.CANCEL_OPTION;

        // See if the modal dialog is up.
        if(cfcDialog != null)
        {
            // Hide the modal dialog.
            cfcDialog.setVisible(false);
        }

        // Now call super so the rest of JFileChooser functionality works as intended.
        super.cancelSelection();
    }


    /**
     * Returns a string representation of this JFileChooser. This method
     * is intented to be used only for debugging purposes, and the
     * content and format of the returned string may vary between
     * implementations. The returned string may be empty but may not be
     * <code>null</code>.
     *
     * @return a string representation of this JFileChooser
     */
    protected String paramString()
    {
        String returnValueString;

        // Any value other than the three options prints as an empty string.
        if(cfcReturnValue == JFileChooser.CANCEL_OPTION)
        {
            returnValueString = "CANCEL_OPTION";
        }
        else if(cfcReturnValue == JFileChooser.APPROVE_OPTION)
        {
            returnValueString = "APPROVE_OPTION";
        }
        else if(cfcReturnValue == JFileChooser.ERROR_OPTION)
        {
            returnValueString = "ERROR_OPTION";
        }
        else
        {
            returnValueString = "";
        }

        return(super.paramString() + ",cfcReturnValue=" + returnValueString);
    }


    // Turns a missing class into NoClassDefFoundError, which is unchecked, so callers need no try
    // block.
    static Class classForName(final String className)
    {
        try
        {
            return(Class.forName(className));
        }
        catch(ClassNotFoundException e)
        {
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }
}
