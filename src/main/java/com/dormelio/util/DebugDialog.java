/*
 * A dialog that stages changes to the debug state: which flags are on, whether log output goes to
 * standard error or a file, and the timestamp style. Edits live only in the list model and the
 * widgets, and each edit handler calls setModified(true) to enable OK and Apply.
 * applyButton_actionPerformed pushes the staged state into Debug in a fixed order (destination,
 * timestamps, flags) and clears the modified mark. OK runs apply and hides the dialog only when
 * apply cleared that mark, so a rejected log path keeps the dialog open. A popup action menu
 * offers garbage collection and, where supported, a thread dump and console display.
 */
package com.dormelio.util;

import com.dormelio.compatibility.CFileChooser;
import java.awt.GridBagConstraints;
import com.dormelio.gui.CList;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog used to control the state of the DebugFlags and
 * related attributes.
 */

public class DebugDialog extends com.dormelio.gui.EasyDialog
    implements ListSelectionListener
{
    JPanel               debugPanel     = new JPanel   ();
    JButton              cancelButton   = new JButton  ();
    BorderLayout         debugLayout    = new BorderLayout();
    JPanel               flagPanel      = new JPanel ();
    JPanel               outputPanel    = new JPanel  ();
    TitledBorder         outputBorder;
    GridLayout           outputLayout   = new GridLayout ();
    JRadioButton         consoleButton  = new JRadioButton ();
    JPanel               filePanel      = new JPanel   ();
    GridBagLayout        fileLayout     = new GridBagLayout ();
    JRadioButton         fileButton     = new JRadioButton  ();
    JButton              browseButton   = new JButton  ();
    JTextField           filePath       = new JTextField   ();
    TitledBorder         flagBorder;
    BorderLayout         flagLayout     = new BorderLayout ();
    JScrollPane          flagScroller   = new JScrollPane ();
    JList                flagList       = new CList ();
    JButton              addButton       = new JButton ();
    JButton              removeButton    = new JButton ();
    JPanel               editPanel       = new JPanel  ();
    GridBagLayout        editPanelLayout = new GridBagLayout();
    /**
     * Names of the flags staged as enabled; it is the list's model, and apply compares it against
     * Debug's enabled flags.
     */
    DefaultListModel     model          = new DefaultListModel();
    /**
     * Taken from flagList when the field is initialised; setModel in jbInit keeps this same
     * selection model, so the listener added there still receives selection changes.
     */
    ListSelectionModel   selection      =
                             flagList.getSelectionModel();
    ButtonGroup          outputGroup    = new ButtonGroup ();
    JButton              okButton       = new JButton();
    JButton              applyButton    = new JButton();
    JPanel               contentPanel   = new JPanel();
    BorderLayout         borderLayout1 = new BorderLayout();
    JComboBox            timestamps    = new JComboBox();
    JButton              actionButton  = new JButton();
    JPopupMenu           actionMenu    = new JPopupMenu();

    /**
     * True while the widgets hold edits not yet applied; setModified keeps OK and Apply in step
     * with it, and okButton_actionPerformed reads it to decide whether to close.
     */
    boolean modified   = false;

    /**
     * The Class passed to I18n is cached in debugDialogClass. Static fields initialise in textual
     * order, so debugDialogClass is still null here and classForName runs once. The later
     * declaration has no initializer, so the value stored here survives it.
     */
    static I18n i18n = new I18n(
                       DebugDialog.debugDialogClass == null ?
                       (DebugDialog.debugDialogClass =
                           classForName("com.dormelio.util.DebugDialog")) :
                       DebugDialog.debugDialogClass);


   /**
    * Constructs a DebugDialog.
    *
    * @param parent Frame which will own the dialog.
    */
    public DebugDialog(Frame parent)
    {
        // The empty string is passed as the dialog title.
        super(parent,"");
        setResizable(true);

        // A failure while building the widgets is reported through Debug.exception and
        // construction goes on, so fill still runs on whatever was built.
        try {
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "DebugDialog", e, true);
        }

        // Must follow jbInit: fill selects a timestamp index, and the combo box has no items until
        // jbInit adds them, so an earlier call would ask for an index that does not exist.
        fill();
    }

   /**
    * Constructs a DebugDialog with the specified title.
    *
    * @param parent Frame which will own the dialog.
    * @param title Title for the DebugDialog
    */
    public DebugDialog(Frame parent, String title)
    {
        super(parent, title);
        setResizable(true);

        try {
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "DebugDialog", e, true);
        }

        fill();
    }

   /**
    * Private method used to fill in the dialogs fields
    * with whatever the debugger is currently set to.
    */
    private void fill ()
    {
        File f = Debug.getLogFile();
        Iterator i = Debug.iterator();

        // Only flags enabled at this moment are listed, in the order Debug's iterator yields them.
        while (i.hasNext()) {
            DebugFlag flag = (DebugFlag) i.next();

            if (flag.isEnabled()) {
                model.addElement(flag.getName());
            }
        }

        // A configured log file wins over the console check: the file radio is selected and the
        // path field and Browse are unlocked. If there is no file and the stream is not
        // System.err, neither radio is selected.
        if (f != null) {

            String path;

            try
            { path = f.getAbsolutePath(); }
            catch (Exception ex)
            {
                // On failure the method returns early, so the timestamp selection and the
                // setModified(false) below are skipped.
                Debug.exception (this, "fill", ex, false);
                return;
            }

            fileButton.setSelected(true);
            filePath.setText (path);
            filePath.setEnabled (true);
            browseButton.setEnabled (true);
        }
        else if (Debug.getLogStream() == System.err) {
            consoleButton.setSelected (true);
        }

        // The combo index is the timestamp type itself, which relies on the item order added in
        // jbInit.
        timestamps.setSelectedIndex (Debug.getTimestampType());
        // Selecting a timestamp index can fire the item listener, which marks the dialog modified;
        // this resets it so a freshly opened dialog starts with OK and Apply disabled.
        setModified (false);
    }


   /**
    * Private method used for setup the GUI.
    */
    private void jbInit() throws Exception
    {
        outputBorder = new TitledBorder(i18n.getString("DebugDialog.destination"));
        flagBorder = new TitledBorder(i18n.getString("DebugDialog.flagBorder"));

        cancelButton.setText(i18n.getString("Dialog.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelButton_actionPerformed(e);
            }
        });

        debugPanel.setLayout(debugLayout);
        debugLayout.setVgap(6);
        outputPanel.setBorder(BorderFactory.createCompoundBorder(outputBorder,
                                  BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        outputPanel.setLayout(outputLayout);
        // Two rows: the console radio above the file row.
        outputLayout.setRows (2);
        consoleButton.setText(i18n.getString("DebugDialog.console"));
        consoleButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                consoleButton_actionPerformed (e);
            }
        });
        filePanel.setLayout(fileLayout);
        fileButton.setText(i18n.getString("DebugDialog.logFile"));
        fileButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fileButton_actionPerformed(e);
            }
        });
        // Browse, like the path field, stays disabled until the file destination is chosen.
        browseButton.setEnabled(false);
        browseButton.setText(i18n.getString("DebugDialog.browse"));
        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                browseButton_actionPerformed(e);
            }
        });
        flagPanel.setBorder(BorderFactory.createCompoundBorder(flagBorder,
                                BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        flagPanel.setLayout(flagLayout);
        flagLayout.setHgap (6);
        addButton.setText(i18n.getString("DebugDialog.add"));
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addButton_actionPerformed(e);
            }
        });
        // Remove stays disabled until valueChanged sees a selection.
        removeButton.setEnabled(false);
        removeButton.setText(i18n.getString("DebugDialog.remove"));
        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                removeButton_actionPerformed(e);
            }
        });
        flagList.setModel(model);
        okButton.setText(i18n.getString("Dialog.ok"));
        okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    okButton_actionPerformed(e);
                }
            });

        applyButton.setText(i18n.getString("Dialog.apply"));
        applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                applyButton_actionPerformed(e);
            }
        });

        actionButton.setIcon(i18n.getIcon("DebugDialog.actionIcon"));
        actionButton.setText(i18n.getString("DebugDialog.actionMenu"));
        actionButton.setHorizontalTextPosition(SwingConstants.LEFT);
        // Under the Aqua look and feel the action button is given the toolbar button style.
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            actionButton.putClientProperty("JButton.buttonType", "toolbar");
        }
        actionButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opens the popup directly below the button by offsetting it by the button's
                // height.
                actionMenu.show(
                    actionButton, 0, actionButton.getSize().height);
                }
        });

        actionMenu.setLabel(i18n.getString("DebugDialog.actionTitle"));

        // addAction appends in call order, so garbage collection is always first, then the
        // optional thread dump and console entries.
        addAction(
            i18n.getString("DebugDialog.garbageCollect"),
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    System.gc();
                }
            }
        );

        // The thread dump entry is added only when ThreadDump reports it is available.
        if (ThreadDump.isAvailable())
        {
            addAction(
                i18n.getString("DebugDialog.threadDump"),
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        ThreadDump.print();
                    }
                }
            );
        }

        if (JWSUtils.isConsoleAvailable())
        {
            addAction(
                i18n.getString("DebugDialog.showConsoleAction"),
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        JWSUtils.showConsole();
                    }
                }
            );
        }

        // Item order sets the index values: 0 none, 1 time, 2 date and time, 3 milliseconds. fill
        // and apply use the index directly as the timestamp type.
        timestamps.addItem (i18n.getString("DebugDialog.noTimestamps"));
        timestamps.addItem (i18n.getString("DebugDialog.tsTime"));
        timestamps.addItem (i18n.getString("DebugDialog.tsDateTime"));
        timestamps.addItem (i18n.getString("DebugDialog.tsMillisecond"));
        timestamps.addItemListener (new ItemListener ()
        {
            public void itemStateChanged (ItemEvent e)
            {
                timestamps_itemStateChanged (e);
            }
        });

        filePath.setEnabled(false);
        contentPanel.setLayout(borderLayout1);
        borderLayout1.setVgap(6);
        debugPanel.add(flagPanel, BorderLayout.CENTER);
        flagPanel.add(editPanel, BorderLayout.EAST);
        editPanel.setLayout(editPanelLayout);
        // Add goes in row 0 and Remove in row 1 with a 6-pixel top gap; the glue in row 2 takes
        // all the vertical weight (1.0), so both buttons stay at the top.
        editPanel.add(addButton,
                      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        editPanel.add(removeButton,
                      new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        editPanel.add(Box.createVerticalGlue(),
                new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        flagPanel.add(contentPanel, BorderLayout.CENTER);
        contentPanel.add(flagScroller, BorderLayout.CENTER);
        contentPanel.add(timestamps, BorderLayout.SOUTH);
        flagScroller.setViewportView(flagList);
        // The vertical scrollbar is always shown.
        flagScroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Under Aqua the scroller's background is cleared and a 2-pixel empty margin is wrapped
        // around its existing border.
        if (UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            flagScroller.setBackground(null);
            flagScroller.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 2, 2, 2),
                flagScroller.getBorder()));
        }
        debugPanel.add(outputPanel, BorderLayout.SOUTH);
        outputPanel.add(consoleButton);
        outputPanel.add(filePanel);
        // File row: radio, then the path field, which alone has horizontal weight and stretches,
        // then Browse; each later cell has a 6-pixel left inset.
        filePanel.add(fileButton,
                      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        filePanel.add(filePath,
                      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        filePanel.add(browseButton,
                      new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
        // The group makes the console and file radios mutually exclusive.
        outputGroup.add(consoleButton);
        outputGroup.add (fileButton);
        selection.addListSelectionListener(this);
        setContent(debugPanel);
        addPassiveComponent(actionButton);
        addActionButton(okButton,true);
        addAlternateActionButton(applyButton);
        addCancelButton(cancelButton);
        setInitialFocus(flagList);
    }

    /**
     * Adds an action to this dialog.
     * @param labelText the label to use for the action
     * @param al the action to add
     */
    public void addAction(String labelText, ActionListener al)
    {
        // Each call adds one menu item to the end of the popup, wired to the given listener.
        JMenuItem menu = new JMenuItem(labelText);
        menu.addActionListener(al);
        actionMenu.add(menu);
    }

    /**
     * OK and Apply are enabled exactly while there are unapplied edits.
     */
    void setModified (boolean mod)
    {
        modified = mod;
        applyButton.setEnabled (modified);
        okButton.setEnabled (modified);
    }

    /**
     * Called whenever the value of the selection changes.
     * @param e the event that characterizes the change.
     */
    public void valueChanged (ListSelectionEvent e)
    {
        Object [] values = flagList.getSelectedValues();
        // Remove is enabled when at least one row is selected.
        removeButton.setEnabled (values.length > 0);
    }

    void cancelButton_actionPerformed(ActionEvent e)
    { setVisible (false); }

    void addButton_actionPerformed(ActionEvent e)
    {
        // A null reply means the user cancelled, and nothing changes.
        String flag = ModalDialog.showInputDialog (this,
            i18n.getString("DebugDialog.addPrompt"),
            i18n.getString("DebugDialog.addTitle"),
            JOptionPane.QUESTION_MESSAGE);

        if (flag == null)
            return;

        // The input is trimmed before checks, so "  net  " is stored as "net".
        flag = flag.trim();

        // Blank input and exact, case-sensitive duplicates of names already in the list are
        // rejected with a non-blocking error and nothing is added.
        if   (flag.equals (""))
            ModalDialog.showMessageDialogAsync (ModalDialog.NEVER_TIMEOUT, this,
                i18n.getString("DebugDialog.blankMsg"),
                i18n.getString("DebugDialog.blankTitle"),
                JOptionPane.ERROR_MESSAGE);

        else if (model.contains (flag))
            ModalDialog.showMessageDialogAsync (ModalDialog.NEVER_TIMEOUT, this,
                i18n.getString("DebugDialog.dupMsg", flag),
                i18n.getString("DebugDialog.dupTitle"),
                JOptionPane.ERROR_MESSAGE);

        else
        {
            // A name Debug does not know can still be added, but only after the user confirms with
            // OK.
            if   (!Debug.exists (flag))
                if (ModalDialog.showConfirmDialog (this,
                    i18n.getString("DebugDialog.unknownMsg", flag),
                    i18n.getString("DebugDialog.unknownTitle"),
                    JOptionPane.OK_CANCEL_OPTION) != ModalDialog.OK_OPTION)
                    return;

            model.addElement (flag);
            setModified (true);
        }
    }

    void removeButton_actionPerformed(ActionEvent e)
    {
        // Indices are removed from highest to lowest so each removal leaves the lower pending
        // indices valid. With {1,3} selected, index 3 goes first, then 1; going upward would
        // remove 1 and then hit the item that was at 4.
        int [] which = flagList.getSelectedIndices();

        for (int i=which.length-1;i>=0;i--)
            model.remove (which[i]);

        // Remove is disabled explicitly, since the removed rows took the selection with them.
        removeButton.setEnabled (false);
        setModified (true);
    }

    /**
     * Selecting the file destination always marks the dialog modified, even if it was already
     * selected.
     */
    void fileButton_actionPerformed(ActionEvent e)
    {
        filePath.setEnabled (true);
        browseButton.setEnabled (true);
        setModified (true);
    }

    void consoleButton_actionPerformed(ActionEvent e)
    {
        filePath.setEnabled (false);
        browseButton.setEnabled (false);
        setModified (true);
    }

    void timestamps_itemStateChanged (ItemEvent e)
    { setModified (true); }

    /**
     * Builds the chooser's starting point from the typed path.
     */
    void browseButton_actionPerformed(ActionEvent e)
    {
        String curPath = filePath.getText();
        File f = new File (curPath);

        // Resolve relative paths against the platform default directory
        // when the working directory is the root, or on OS code 201
        if (!f.isAbsolute())
            if (new File("").getAbsolutePath ().equals (File.separator) ||
                Platform.getOS() == 201)

                f = new File (Platform.getDefaultDir(), curPath);

        // Starts in a directory path as given; a path to an existing file preselects it; a path
        // that does not exist sets neither.
        JFileChooser dlg = new CFileChooser (f);

        if (f.isDirectory())
            dlg.setCurrentDirectory (f);
        else if (f.isFile())
        {
            dlg.setSelectedFile (f);
            dlg.ensureFileIsVisible (f);
        }

        // A save dialog lets a file that does not exist yet be picked. Only approval rewrites the
        // path field, always as an absolute path, and marks the dialog modified.
        if (dlg.showSaveDialog (this) == JFileChooser.APPROVE_OPTION)
        {
            f = dlg.getSelectedFile();

            filePath.setText (f.getAbsolutePath());
            setModified (true);
        }
    }

    void applyButton_actionPerformed(ActionEvent event)
    {
        // Apply the output destination
        if (consoleButton.isSelected())
        {
            // The stream is reset only when it is not already System.err.
            if (Debug.getLogStream() != System.err)
                Debug.setLogStream (System.err);
        }
        else if (fileButton.isSelected())
        {
            File old = Debug.getLogFile();
            boolean set = old == null;
            String path = filePath.getText();

            // An empty or all-space path aborts apply before timestamps and flags are touched,
            // leaving modified true so OK keeps the dialog open.
            if   (path == null || path.trim().equals (""))
            {
                ModalDialog.showMessageDialogAsync (ModalDialog.NEVER_TIMEOUT, this,
                    i18n.getString("DebugDialog.blankPathMsg"),
                    i18n.getString("DebugDialog.invalidPathTitle"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            try
            {
                File f = new File (path);
                // A relative path here is resolved against Platform.getLogRelPathRoot(), not the
                // default directory that Browse uses. For example, "debug.log" becomes that root
                // plus "debug.log".
                if   (!f.isAbsolute())
                    f = new File (Platform.getLogRelPathRoot (), path);

                // Any exception from setting the log file is shown with its message and ends apply
                // early, with the same effect as a blank path.
                Debug.setLogFile (f);
            }
            catch (Exception ex)
            {
                ModalDialog.showMessageDialogAsync (ModalDialog.NEVER_TIMEOUT, this,
                    i18n.getString("DebugDialog.invalidPathMsg", ex.getMessage()),
                    i18n.getString("DebugDialog.invalidPathTitle"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Apply the timestamp setting
        int ts = timestamps.getSelectedIndex();
        // The index (0 to 3) fits in a byte; if no radio was selected, the destination is left as
        // it was.
        Debug.setTimestampType ((byte) ts);

        // Look for and disable flags that aren't in the model
        ArrayList flags = new ArrayList();
        // Enabled names are collected into a separate list first, so the disabling pass does not
        // run inside Debug's iterator.
        Iterator  i = Debug.iterator();
        while (i.hasNext())
        {
            DebugFlag f = (DebugFlag) i.next();
            if (f.isEnabled())
                flags.add (f.getName ());
        }

        Iterator flagIt = flags.iterator();
        while (flagIt.hasNext())
        {
            String   s = (String) flagIt.next();
            // A flag that is enabled in Debug but absent from the list is switched off.
            if (!model.contains (s))
            {
                DebugFlag f = Debug.getDebugFlag (s);
                f.setEnabled (false);
            }
        }

        // Enable all flags in the model
        Enumeration e = model.elements();
        // Every listed name is switched on, including unknown names the user confirmed in
        // addButton_actionPerformed. DebugFlag.setEnabled fires its event and logs only when the
        // state actually changes, so flags already on stay silent.
        while (e.hasMoreElements())
        {
            String   s = (String) e.nextElement();
            DebugFlag f = Debug.getDebugFlag (s);
            f.setEnabled (true);
        }

        // Reached only when every step succeeded, which is what lets OK close.
        setModified (false);
    }


    void okButton_actionPerformed(ActionEvent e)
    {
        // Apply clears modified only on success. After a blank or invalid path it stays true and
        // the dialog remains open with the error showing.
        applyButton_actionPerformed (e);
        if   (!modified)
            cancelButton_actionPerformed (e);
    }

    /**
     * Cached Class object for the i18n initializer above; it has no initializer of its own.
     */
    static Class debugDialogClass;


    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
     * be called from a static field initializer.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
