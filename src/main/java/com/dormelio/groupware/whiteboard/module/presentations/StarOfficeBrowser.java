package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.compatibility.CFileChooser;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.compatibility.module.presentations.StarOfficeImport;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The Star Office Executable dialog.
 */
public class StarOfficeBrowser extends EasyDialog
{
    /**
     * Internationalization resources.
     */
    private static I18n i18n = new I18n(new Object()
    {
    });

    /**
     * WhiteboardBean which spawned this browser
     */
    private WhiteboardBean bean;

    /**
     * The StarOffice dialog parent
     */
    private WhiteboardContext context;

    /**
     * The old executable path for StarOffice. This is saved so that the
     * change between storing the dialog or not can be conveniently performed.
     */
    private String oldExecutable = "";

    /**
     * The posted executable is the executable that is the current state of the dialog.
     */
    private String postedExecutable = "";

    /**
     * Accepts the chosen path and closes the dialog.
     */
    private JButton okButton = new JButton();

    /**
     * The cancel button returns without searching for a new executables.
     */
    private JButton cancelButton = new JButton();

    /**
     * The pathPanel will contain the following:
     * -Default path CheckBox
     * -TextField for StarOfficeExecutable
     * -Browse Button
     */
    private JPanel pathPanel = new JPanel();

    /**
     * Pushing the browse button will allow you to choose a different StarOffice point of activation.
     */
    private JButton browseButton = new JButton();

    /**
     * Shows the chosen StarOffice executable path.
     */
    private JTextField starOfficePath = new JTextField();

    /**
     * The layout manager
     */
    private GridBagLayout gridBagLayout2 = new GridBagLayout();

    /**
     * Parent frame of the file chooser dialog
     */
    private Frame frame;

    /**
     * Titled border around the path panel
     */
    private TitledBorder titledBorder1;

    /**
     * The normal or suggested StarOffice scenario is that the user will use the
     * default installation location for StarOffice. If this is not the case
     * then this box is unchecked.
     */
    private JCheckBox defaultPath = new JCheckBox();

    /**
     * Constructor for the StarOfficeBrowser.
     *
     * @param theBean       WhiteboardBean The StarOffice dialog information
     * @param theParent     WhiteboardContext context of the parent for the StarOffice dialog
     * @param theFrame      Frame parent of dialog
     * @param theTitle      String The dialog title
     */
    public StarOfficeBrowser(WhiteboardBean theBean
        ,WhiteboardContext theParent ,Frame theFrame ,String theTitle)
    {
        // The dialog is created on the given frame before any fields are set; the frame is kept as
        // the file chooser's parent.
        super(theFrame, theTitle);
        bean = theBean;
        context = theParent;
        frame = theFrame;

        // Initialization errors are only printed, so the dialog can exist without its content.
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the dialog with its initial content and then arranges the content.
     *
     * @throws Exception    problem initializing the Dialog.
     */
    private void jbInit()
        throws Exception
    {
        titledBorder1 = new TitledBorder(i18n.getString("StarOfficeBrowser.path"));
        okButton.setText(i18n.getString("StarOfficeBrowser.ok"));
        cancelButton.setText(i18n.getString("StarOfficeBrowser.cancel"));
        browseButton.setText(i18n.getString("StarOfficeBrowser.browse"));
        starOfficePath.setText("");
        pathPanel.setLayout(gridBagLayout2);
        pathPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder1
            ,BorderFactory.createEmptyBorder(0 ,10 ,10 ,10)));
        defaultPath.setText(i18n.getString("StarOfficeBrowser.explicit"));


        boolean defaultVisible = true ;
        // The default-path checkbox is shown only when Platform.getPlatform() returns 1.
        if ( Platform.getPlatform() != Platform.WINDOWS )
            defaultVisible = false;

        // Single column: checkbox, a path field that stretches horizontally, then a right-aligned
        // browse button.
        pathPanel.add(defaultPath
                ,new GridBagConstraints(0 ,0 ,1 ,1 ,0.0 ,0.0 ,GridBagConstraints.WEST
            ,GridBagConstraints.NONE ,new Insets(0 ,0 ,6 ,0) ,0 ,0));
        pathPanel.add(starOfficePath
                ,new GridBagConstraints(0 ,1 ,1 ,1 ,1.0 ,0.0 ,GridBagConstraints.CENTER
            ,GridBagConstraints.HORIZONTAL ,new Insets(0 ,0 ,6 ,0) ,0 ,0));
        pathPanel.add(browseButton
                ,new GridBagConstraints(0 ,2 ,1 ,1 ,0.0 ,0.0 ,GridBagConstraints.EAST
            ,GridBagConstraints.NONE ,new Insets(0 ,0 ,0 ,0) ,0 ,0));

        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The checkbox is resynced even when browsing was cancelled, since the path field
                // may already show a rejected choice.
                browseAction(e);
                setDefault();
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Restores the last accepted path, so unconfirmed browsing is not shown next time.
                starOfficePath.setText(postedExecutable);
                close();
            }
        });

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // An invalid path shows an asynchronous message and clears the field; the dialog
                // stays open.
                if (!StarOfficeInformation.isValidApp(starOfficePath.getText()))
                {
                    ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT
                            , okButton, i18n.getString("StarofficeBrowser.notApplication"
                            , starOfficePath.getText())
                            , i18n.getString("StarofficeBrowser.notApplicationTitle") ,ModalDialog.ERROR_MESSAGE);
                    starOfficePath.setText("");
                    return;
                }
                else
                {
                    // Stores only a changed path; the explicit flag is true when the new path
                    // differs from the detected default.
                    if (!starOfficePath.getText().equals(bean.
                            getStarOfficeInformation().getStarOfficeProgramPath()))
                    {
                        bean.getStarOfficeInformation().setStarOfficeApplicationPath(starOfficePath.getText());
                        bean.setStarOfficeExplicit(!StarOfficeImport.findStarOffice().getStarApplicationPath().
                            equals(bean.getStarOfficeInformation().getStarApplicationPath()));
                        // Later cancels revert to this accepted value.
                        postedExecutable = starOfficePath.getText();
                    }
                    close();
                }
            }
        });

        // Unchecking restores the remembered path and checking shows the detected default; neither
        // is stored until OK.
        defaultPath.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(!defaultPath.isSelected())
                {
                    starOfficePath.setText(oldExecutable);
                }
                else
                {
                    starOfficePath.setText(StarOfficeImport.findStarOffice().getStarApplicationPath());
                }
            }
        });


        // Starts from the stored path; postedExecutable tracks what Cancel reverts to.
        oldExecutable = bean.getStarOfficeInformation().getStarApplicationPath();
        postedExecutable = oldExecutable;
        boolean explicit = bean.getStarOfficeExplicit();

        // Fall back to the default installation path when the stored path is
        // not an existing file or is the default path itself.
        if(!(new File(oldExecutable)).isFile() ||
            StarOfficeImport.findStarOffice().getStarApplicationPath().equals(oldExecutable))
        {
            // A missing stored file, or one equal to the default, resets to the default as
            // non-explicit.
            oldExecutable = StarOfficeImport.findStarOffice().getStarApplicationPath();
            postedExecutable = oldExecutable;
            explicit = false;
        }

        defaultPath.setVisible(defaultVisible);
        // When the checkbox is hidden, the path is always treated as explicit.
        if ( !defaultVisible ) explicit = true;

        starOfficePath.setText(oldExecutable);
        defaultPath.setSelected(!explicit);
        // The path changes only through browsing or the checkbox, never by typing.
        starOfficePath.setEditable(false);

        // Assemble the dialog.
        setContent(pathPanel);
        addActionButton(okButton, true);
        addCancelButton(cancelButton);

        // pack() sets the height; the width is then fixed at 500 pixels.
        pack();
        Dimension ps = getSize();
        setSize(500 ,ps.height);
    }

    /**
     * The dialog will disappear.
     */
    private void close()
    {
        // Hides rather than disposes; the setVisible override resyncs the checkbox.
        setVisible(false);
    }

    /**
     * setDefault will change the state of the default path checkbox.
     */
    private void setDefault()
    {
        // The checkbox shows selected only when the field matches the detected default path
        // exactly.
        boolean explicit = !StarOfficeImport.findStarOffice().getStarApplicationPath().
                               equals(starOfficePath.getText());
        defaultPath.setSelected(!explicit);
    }

    /**
     * setVisible will fix the status of the default
     * checkbox after showing or hiding the dialog.
     *
     * @param b boolean true => show, false => hide
     */
    public void setVisible(boolean b)
    {
        super.setVisible(b);
        // Runs after every show or hide, so the checkbox reflects the field's current text.
        setDefault();
    }

    /**
     * Set the StarOfficeExecutable through browsing the system.
     *
     * @param e ActionEvent
     * @return  StarOfficeInformation
     */
    private StarOfficeInformation browseAction(ActionEvent e)
    {
        // Returned with nothing set here on every path; the result lives in starOfficePath and
        // oldExecutable.
        StarOfficeInformation information = new StarOfficeInformation();

        // The executable path for StarOffice.
        String starOfficeExecutable = "";

        // Tell if the Operating System is MacOSX or not.
        boolean macOSX = Platform.getOS() == 202;

        // Create the File Chooser
        CFileChooser starChooser = new CFileChooser();

        // Get rid of the defaults.
        starChooser.resetChoosableFileFilters();


        // When macOSX is false, only soffice files and directories are offered. Otherwise a
        // directory must be chosen, matching the check below.
        if (!macOSX)
        {
            // Remove the all files option and set the StarOffice Only.
            starChooser.removeChoosableFileFilter(starChooser.getAcceptAllFileFilter());
            starChooser.addChoosableFileFilter(new StarOfficeFilter(this));
        }
        else
        {
             // Set the selectable to all directories.
             starChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }

        // Start the Dialog at the old chosen loaction
        if (!oldExecutable.equals(""))
        {
            starChooser.setCurrentDirectory(new File(oldExecutable));
        }

        // Display and set the selected Path until a valid item is chosen.
        do
        {
            // Repeats until the approved selection is of the right kind; each rejected choice is
            // still written to the path field.
            int returnVal = starChooser.showOpenDialog(frame);
            if(returnVal == JFileChooser.APPROVE_OPTION)
            {
                File execFile = starChooser.getSelectedFile();
                starOfficeExecutable = execFile.getPath();
                starOfficePath.setText(starOfficeExecutable);

                if ((macOSX ? execFile.isDirectory() : execFile.isFile())
                        && execFile.exists())
                {
                    break;
                }
            }
            else
            {
                // Leaves oldExecutable unchanged on cancel.
                return information;
            }
        }
        while (true);

        // Only an accepted selection becomes the path restored when the checkbox is unchecked.
        oldExecutable = starOfficeExecutable;

        return information;
    }

    /**
     * File filter for finding a StarOfficeExecutable.
     */
    static class StarOfficeFilter
        extends FileFilter
    {
        /**
         * The parent, StarOfficeBrowser.
         */
        private final StarOfficeBrowser browser;

        /**
         * Constructor StarOfficeFilter
         *
         * @param theParent StarOfficeBrowser
         */
        StarOfficeFilter(StarOfficeBrowser theParent)
        {
            browser = theParent;
        }

        /**
         * accept.
         * Accepts directories and files whose name starts with soffice,
         * except the soffice initialization file.
         *
         * @param file File
         * @return boolean
         */
        public boolean accept(File file)
        {
            // Directories are accepted so the user can navigate into them.
            if (file.isDirectory())
            {
                return true;
            }

            // Lowercasing makes the match case-insensitive: "SOFFICE.EXE" is accepted and
            // "Soffice.ini" rejected.
            String fileName = file.getName().toLowerCase();

            // The rules for a StarOffice item are as follows:
            // Starts with the name soffice
            boolean accept = fileName.startsWith("soffice");
            // Not the soffice initialization file
            accept &= ! fileName.equalsIgnoreCase("soffice.ini");
            return accept;
        }

        /**
         * getDescription.
         * The description shown for this filter in the file chooser.
         *
         * @return String
         */
        public String getDescription()
        {
            return i18n.getString("StarOfficeBrowser.Filter_for_StarOffice");
        }
    }
}
