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
 * This class is a dialog that allows the user to define the path for the
 * StarOffice executable
 *
 */
public class StarOfficeBrowser extends EasyDialog
{
    /** Setup internationalization */
    private static I18n i18n = new I18n(new Object() {});

    private WhiteboardBean bean;
    private WhiteboardContext context;

    /**
     * Shown when the default checkbox is cleared and used as the chooser's starting location. It
     * is replaced only by a completed browse.
     */
    private String oldExecutable = "";
    /** The String that represents the executable as posted */
    private String postedExecutable = "";

    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JPanel pathPanel = new JPanel();
    private JButton browseButton = new JButton();
    private JTextField starOfficePath = new JTextField();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private Frame frame;
    private TitledBorder titledBorder1;
    private JCheckBox defaultPath = new JCheckBox();

    /**
     * Create the StarOfficeBrowser dialog.
     *
     * @param bean  Reference to the WhiteboardBean
     * @param context Reference to the WhiteboardContext
     * @param frame Reference to the parent frame
     * @param dialogTitle  The title for the dialog
     */
    public StarOfficeBrowser(WhiteboardBean bean, WhiteboardContext context,
        Frame frame, String dialogTitle)
    {
        super(frame, dialogTitle);
        this.bean = bean;
        this.context = context;
        this.frame = frame;

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Initialize the StarOfficeBrowser dialog.
     */
    private void jbInit() throws Exception
    {
        titledBorder1 = new TitledBorder(
            i18n.getString("StarOfficeBrowser.path"));
        okButton.setText(i18n.getString("StarOfficeBrowser.ok"));
        cancelButton.setText(i18n.getString("StarOfficeBrowser.cancel"));

        browseButton.setText(i18n.getString("StarOfficeBrowser.browse"));
        starOfficePath.setText("");
        pathPanel.setLayout(gridBagLayout2);
        pathPanel.setBorder(
            BorderFactory.createCompoundBorder(titledBorder1,
                BorderFactory.createEmptyBorder(0,10,10,10)));
        defaultPath.setText(i18n.getString("StarOfficeBrowser.explicit"));

        // The default-path option is only shown on platform 1.
        boolean defaultVisible = true;
        // Any other platform hides the checkbox. Further down this forces explicit to true, so the
        // hidden box is left unselected.
        if (Platform.getPlatform() != 1)
        {
            defaultVisible = false;
        }

        pathPanel.add(defaultPath, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 6, 0), 0, 0));

        pathPanel.add(starOfficePath,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 6, 0), 0, 0));

        pathPanel.add(browseButton,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // ----------------------------------------------------------------
        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // browseAction writes the chosen path into the text field, so setDefault must run
                // afterwards to match the checkbox to the new path.
                browseAction(e);
                setDefault();
            }
        });

        // ----------------------------------------------------------------
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Discards browse and checkbox edits made since the last OK.
                starOfficePath.setText(postedExecutable);
                close();
            }
        });

        // ----------------------------------------------------------------
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // On an invalid path the field is cleared and the dialog stays open. The message
                // box is asynchronous, so this handler does not wait for it.
                if (!StarOfficeInformation.isValidApp(starOfficePath.getText()))
                {
                    ModalDialog.showMessageDialogAsync(
                        -1, okButton,
                        i18n.getString("StarofficeBrowser.notApplication",
                            starOfficePath.getText()),
                        i18n.getString("StarofficeBrowser.notApplicationTitle"),
                        0);
                    starOfficePath.setText("");
                }
                else
                {
                    // When the text equals the stored program path, nothing is written and
                    // postedExecutable keeps its value.
                    if (!starOfficePath.getText().equals(
                        bean.getStarOfficeInformation().
                        getStarOfficeProgramPath()))
                    {
                        bean.getStarOfficeInformation().
                            setStarOfficeApplicationPath(
                                starOfficePath.getText());

                        // The explicit flag comes from comparing the stored path with the detected
                        // one, not from the checkbox state.
                        bean.setStarOfficeExplicit(!StarOfficeImport.
                            findStarOffice().getStarApplicationPath().
                                equals(bean.getStarOfficeInformation().
                                    getStarApplicationPath()));

                        postedExecutable = starOfficePath.getText();
                    }

                    close();

                }
            }
        });

        // ----------------------------------------------------------------

        defaultPath.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!defaultPath.isSelected())
                {
                    // Unchecking brings back the initial or last browsed path, not whatever the
                    // checkbox replaced.
                    starOfficePath.setText(oldExecutable);
                }
                else
                {
                    starOfficePath.setText(StarOfficeImport.findStarOffice().
                        getStarApplicationPath());
                }
            }
        });

        // The bean's path starts as both the restore value and the posted value.
        oldExecutable = bean.getStarOfficeInformation().getStarApplicationPath();
        postedExecutable = oldExecutable;

        boolean explicit = bean.getStarOfficeExplicit();

        // The detected path is used when the stored path is not an existing regular file (an empty
        // path included) or already equals it. Either way it counts as not explicit.
        if ((!(new File (oldExecutable).isFile()))
            || (StarOfficeImport.findStarOffice().getStarApplicationPath().
            equals(oldExecutable)))
        {
            oldExecutable = StarOfficeImport.findStarOffice().
                getStarApplicationPath();

            postedExecutable = oldExecutable;
            explicit = false;
        }

        defaultPath.setVisible(defaultVisible);

        // A hidden checkbox must show as unselected, so the path is treated as explicit.
        if (!defaultVisible)
        {
            explicit = true;
        }

        starOfficePath.setText(oldExecutable);
        defaultPath.setSelected(!explicit);

        // The field is read-only. The path changes only through Browse, the checkbox or the OK and
        // Cancel handlers.
        starOfficePath.setEditable(false);

        setContent(pathPanel);
        addActionButton(okButton, true);
        addCancelButton(cancelButton);
        pack();

        Dimension ps = getSize();

        // Keeps the packed height but fixes the width at 500 pixels, so long paths stay readable.
        setSize(500, ps.height);
    }

    /**
     * Close the dialog.
     */
    private void close()
    {
        // This only hides the dialog. Because setVisible is overridden, the checkbox is
        // synchronised again here.
        setVisible(false);
    }

    /**
     * Select the default checkbox if the current path matches the detected
     * StarOffice path.
     */
    private void setDefault()
    {
        // findStarOffice is queried on every call, so the result follows the current detected
        // path.
        boolean explicit =
            !StarOfficeImport.findStarOffice().
                getStarApplicationPath().equals(starOfficePath.getText());

        defaultPath.setSelected(!explicit);
    }

    /**
     * Set visibility of the dialog.  Afterwards the default checkbox is
     * updated.
     * @param visible Flag indicating whether the dialog should be visible.
     */
    public void setVisible(boolean visible)
    {
        // Runs after both showing and hiding, so the checkbox matches the field's text each time.
        super.setVisible(visible);
        setDefault();
    }

    /**
     * Creates and displays a dialog that allows the user to select a
     * StarOffice executable.
     *
     * @param e  The triggering event (unused)
     * @return A new, empty StarOfficeInformation
     */
    private StarOfficeInformation browseAction(ActionEvent e)
    {
        StarOfficeInformation information = new StarOfficeInformation();

        String starOfficeExecutable = "";
        File execFile;
        // On OS 202 a directory is chosen and the soffice filter is not installed. Elsewhere only
        // the filter is offered.
        boolean macOSX = (Platform.getOS() == 202);

        CFileChooser starChooser = new CFileChooser();

        starChooser.resetChoosableFileFilters();

        if (!macOSX)
        {
            starChooser.removeChoosableFileFilter(
                starChooser.getAcceptAllFileFilter());
            starChooser.addChoosableFileFilter(new StarOfficeFilter(this));
        }
        else
        {
            starChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }

        // An empty path keeps the chooser's own default directory.
        if (!oldExecutable.equals(""))
        {
            starChooser.setCurrentDirectory(new File(oldExecutable));
        }

        // Reopens the chooser until the selection exists and is a directory on OS 202 or a regular
        // file elsewhere. Each approved pick is written to the field before this check, so a
        // rejected one stays shown until the next pick.
        do
        {
            if (starChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
            {
                execFile = starChooser.getSelectedFile();
                starOfficeExecutable = execFile.getPath();

                starOfficePath.setText(starOfficeExecutable);
            }

            else
            {
                // Cancelling leaves oldExecutable unchanged. The returned object is the new, empty
                // one.
                return information;
            }
        }
        while ((macOSX && !execFile.isDirectory()) ||
                (!macOSX && !execFile.isFile()) || (!execFile.exists()));

        // Only a selection that passed the loop check becomes the restore value.
        oldExecutable = starOfficeExecutable;
        return information;
    }

    /**
     * This class creates a filter to only accept files starting with 'soffice'
     */
    static class StarOfficeFilter extends FileFilter
    {
        @SuppressWarnings("unused")
        private final StarOfficeBrowser browser; 

        StarOfficeFilter(StarOfficeBrowser browser)
        {
            this.browser = browser;
        }

        /**
         * This tests the name of the given file to see if it starts with
         * "soffice".
         *
         * @param file  A given file
         * @return    <CODE>true</CODE> if the file is a directory, or if its
         * name starts with "soffice" and is not "soffice.ini",
         * <CODE>false</CODE> otherwise
         */
        public boolean accept(File file)
        {
            // Directories are always accepted so the user can navigate to the executable.
            if (file.isDirectory())
            {
                return true;
            }

            // Lower-casing makes the prefix test case-insensitive. For example, "SOffice.exe"
            // passes while "soffice.ini" and "SOFFICE.INI" fail.
            String fileName = file.getName().toLowerCase();

            boolean accept = fileName.startsWith("soffice");
            accept = accept
              && !fileName.equalsIgnoreCase("soffice.ini");

            return accept;
        }

        /**
         * This return the description of the filter.  This description
         * only pertains to the filter, not necessarily all files displayed
         * in the file browser.  It will always display directories
         *
         * @return The description
         */
        public String getDescription()
        {
            return i18n.getString("StarOfficeBrowser.Filter_for_StarOffice");
        }
    } // end StarOfficeFilter
}
