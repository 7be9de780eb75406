package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenPasteEntry;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.gui.CTable;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Dialog used to create new NGWB screens
 * <p>
 * Presents a modal dialog which collects information required to create new
 * NGWB screens: their location relative to the selected parents, their size,
 * their number and their names.
 * 
 */
public class NewScreenDialog extends EasyDialog implements ScreenSizePanelListener
{
    
    /** index of column displaying new screen number */
    private static final int NUMBER_COLUMN = 0;
    
    /** index of column displaying new screen name */
    private static final int NAME_COLUMN = 1;
    
    /** Indicates total number of columns in screen name table. */
    private static final int TOTAL_COLUMNS = NAME_COLUMN + 1;
    
    /** Chunk of text used to pull in internationalized text */
    private static I18n i18n = new I18n(new Object(){});

    /** Base main dialog panel */
    private JPanel dialogPanel = new JPanel(new GridBagLayout());

    /** Button used to close dialog without saving changes */
    private JButton cancelButton = new JButton();
    
    /** Button used to close dialog and save changes */
    private JButton okButton = new JButton();
    
    /** Button used to commit settings without leaving dialog */
    private JButton applyButton = new JButton();

    /** GUI for entering/changing screen dimensions of new screen */
    ScreenSizePanel screenSizePanel;

    /** GUI for choosing new screen relation to selected screen */
    private ScreenRelationPanel creationLocation;

    /** GUI for entering/changing screen names/numbers */
    private JPanel screenNamesPanel = new JPanel(new GridBagLayout());
    
    /** Used to control border display around screen name entry panel */
    private TitledBorder screenNamesBorder;

    /** Label for panel displaying number of screens to be created */
    private JLabel numberOfScreens = new JLabel();
    
    /**
     * Field used to display/change number of screens to create.
     * <P>
     * Up to 20 screens can be created at a time.
     */
    private JTextField numberOfScreensText = new JTextField();

    /** Table used to rename new screen names */
    JTable screenNameTable = new CTable();

    /** Model used to display screen names/numbers */
    private ScreenNameTableModel tableModel = new ScreenNameTableModel(this);
    
    /** Scrolling pane containing screen name table */
    private JScrollPane scrollPane;

    /**
     * Value to use to default the new screen relative selected screen; type
     * is one of ScreenRelationPanel.XXX_BUTTON.
     */
    private int defaultButtonSelection = 1;

    /** Name or numbers of new screens. */
    private String[] screenNames = new String[0];
    
    /** <code>boolean</code> set to TRUE while the table is edited programmatically; suppresses the empty name message */
    private boolean editLock = false;

    /** Number of screens to be created -- common number for each parent. */
    private int screenCount = 1;
    
    /** Text field for last count value -- used to avoid endless repetitive error dialogs */
    private String lastScreenCountText = "";
    
    /** <code>boolean</code> indicating if <code>screenCount</code> is a valid integer */
    private boolean validScreenCount = true;

    /** Parent screens for the new screens */
    private ScreenModel[] screenParents = new ScreenModel[0];

    /** Column header for the part of the screen name table used to display the added screen number */
    private String numberColumnHeaderText;

    /** Column header the part of the screen name table used to display the screen name */
    private String nameColumnHeaderText;
    
    /** Flag used to determine if apply button should be active. */
    private boolean haveChanges = true;
    
    /** Context for the required object references */
    private WhiteboardContext context;

    /** Handles popup-trigger clicks on the dialog and turns them into OK processing calls */
    private MouseAdapter clickAdapter = new MouseAdapter()
        {
            // Registered on the dialog itself; a popup-trigger click is treated like pressing OK.
            public void mouseClicked(MouseEvent mevt)
            {
                if(mevt.isPopupTrigger())
                    okProcessing();
            }
        };

    /**
     * Creates and displays the screen creation dialog
     * 
     * @param context holds references to important objects in use by the module
     */
    public NewScreenDialog(WhiteboardContext context)
    {
        super(context.getBean().getAppFrame(), "", true);
        this.context = context;

        // Establish base dialog proeprties
        setTitle(i18n.getString("NewScreenDialog.dialogTitle"));

        // Configure screen name table column headers.
        numberColumnHeaderText = i18n.getString("NewScreenDialog.numberColumn");
        nameColumnHeaderText = i18n.getString("NewScreenDialog.nameColumn");
 
        // A failure while building the GUI is only logged; construction continues and the dialog
        // may be partly built.
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            Debug.exception(this, "constructor", e, true);
        }
    }


    /**
     * Static GUI creation method
     * 
     * @exception java.lang.Exception thrown if GUI can not be created for
     *            some reason
     */
    private void jbInit() throws Exception
    {
        // Populate the main dialog panel with the child panels and do intial configuration of each of the panels.
        
        // Location dialog panel
        creationLocation =
            new ScreenRelationPanel(i18n.getString("NewScreenDialog.locationBorder"), defaultButtonSelection, true);

        // Size dialog panel
        screenSizePanel = new ScreenSizePanel(context, this);
        screenSizePanel.setDefaultSize(WhiteboardContext.DEFAULT_SIZE);

        // Buttons to control dialog
        cancelButton.setText(i18n.getString("NewScreenDialog.cancel"));
        okButton.setText(i18n.getString("NewScreenDialog.ok"));
        applyButton.setText(i18n.getString("NewScreenDialog.apply"));
        
        // Parent names panel
        screenNamesBorder = new TitledBorder(i18n.getString("NewScreenDialog.screenNumberBorder"));
        // Padding of 10 px on left, bottom and right inside the title border; none on top.
        screenNamesPanel.setBorder(BorderFactory.createCompoundBorder(screenNamesBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        numberOfScreens.setHorizontalAlignment(SwingConstants.LEFT);
        numberOfScreens.setText(i18n.getString("NewScreenDialog.numberOfScreens"));
        numberOfScreensText.setHorizontalAlignment(SwingConstants.LEFT);
        // Pressing Enter in the count field validates it right away, without waiting for focus
        // loss.
        numberOfScreensText.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent aevt)
                {
                    processScreenCount();
                }
            });

        // Add the child panels to the main dialog panel.
        dialogPanel.add(creationLocation,
            new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dialogPanel.add(screenSizePanel,
            new GridBagConstraints(0, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        // Only the names panel has vertical weight, so it absorbs extra dialog height.
        dialogPanel.add(screenNamesPanel,
            new GridBagConstraints(0, 2, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));

        // Configure the panel used to cotnrol addition of new screen names/numbers.
        screenNamesPanel.add(numberOfScreens,
            new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        screenNamesPanel.add(numberOfScreensText,
            new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

        // Table of screen names to be created.
        screenNameTable.createDefaultColumnsFromModel();
        screenNameTable.setModel(tableModel);
        // No horizontal gap between cells and 1 px between rows; grid lines are hidden below.
        screenNameTable.setIntercellSpacing(new Dimension(0, 1));
        screenNameTable.setShowHorizontalLines(false);
        screenNameTable.setShowVerticalLines(false);

        // Scroll pane holding the screen name table.
        scrollPane = new JScrollPane(screenNameTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Adjust the user interface look/feel of the table.
        if( UIManager.getLookAndFeel().getID().equals("Aqua"))
        {
            // Aqua-only adjustment: transparent background and a 2 px empty margin around the
            // existing border.
            scrollPane.setBackground(null);
            scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                scrollPane.getBorder()));
        }
        // Matches the viewport to the table so the area below the last row looks like part of the
        // table.
        scrollPane.getViewport().setBackground(screenNameTable.getBackground());

        // Popup-trigger clicks in the table viewport are directed to the "OK" processing.
        scrollPane.getViewport().addMouseListener(new MouseAdapter()
            {
                // This listener checks the trigger on press; the others check on click.
                public void mousePressed(MouseEvent mevt)
                {
                    if( mevt.isPopupTrigger())
                        okProcessing();
                }
            });
        
        // Configure the table and add it to the outermost panel.
        screenNameTable.setPreferredScrollableViewportSize(new Dimension(100, 150));
        // Spans both columns of the names panel, under the count label and field.
        screenNamesPanel.add(scrollPane,
            new GridBagConstraints(0, 2, 2, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));
        
        okButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent aevt)
                {
                    okProcessing();
                }
            });

        applyButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent aevt)
                {
                    // Apply creates the screens but leaves the dialog open.
                    if(screenSizePanel.validateSizes())
                        createScreens();
                }
            });

        cancelButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent aevt)
                {
                    cancelDialog();
                }
            });

        // Configure the screen name table.
        screenNameTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumn col = screenNameTable.getColumnModel().getColumn(NUMBER_COLUMN);
        // The number column is pinned to 50 px; AUTO_RESIZE_LAST_COLUMN gives all width changes to
        // the name column.
        col.setMinWidth(50);
        col.setPreferredWidth(50);
        col.setMaxWidth(50);
        // With reordering off, view column indexes stay equal to NUMBER_COLUMN and NAME_COLUMN,
        // which editCellAt(0, 1) relies on.
        screenNameTable.getTableHeader().setReorderingAllowed(false);
        screenNameTable.getTableHeader().setResizingAllowed(false);

        // Start in a setting where the user may make changes to the settings.
        setHaveChanges(true);

        // Register change listener for screen relative (location).
        ActionListener buttonListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent aevt)
                {
                    setHaveChanges(true);
                }
            };
        creationLocation.addActionListener(buttonListener);

        // Ensure that all mouse clicks are directed to the action handler.
        addMouseListener(clickAdapter);
        numberOfScreensText.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent mevt)
                {
                    if(mevt.isPopupTrigger())
                        okProcessing();
                }
            });
        screenNameTable.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent mevt)
                {
                    if(mevt.isPopupTrigger())
                        okProcessing();
                }
            });

        // Re-process the screen count when the count field loses focus.
        numberOfScreensText.addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent fevt)
                {
                    // The listener is detached while it runs and reattached after, so focus events
                    // raised meanwhile do not re-enter it.
                    numberOfScreensText.removeFocusListener(this);
                    
                    // If the sizes are not considered valid, we can't allow any changes.
                    if(!screenSizePanel.isSizeValid())
                        numberOfScreensText.setEnabled(false);
                    
                    numberOfScreensText.addFocusListener(this);
                }

                public void focusLost(FocusEvent fevt)
                {
                    // processScreenCount may open a modal error dialog that takes focus; while
                    // detached, that focus loss cannot rerun the check and stack up repeated
                    // dialogs.
                    numberOfScreensText.removeFocusListener(this);
                    processScreenCount();
                    numberOfScreensText.addFocusListener(this);
                }
            });

        // Validate the sizes when the size panel loses focus.
        screenSizePanel.addFocusListener(sizeFocusListener);
        
        // Configure the dialog panel.
        setContent(dialogPanel);
        
        // Add control buttons to the dialog.
        addActionButton(okButton, true);
        // sizeFocusListener is a field initializer, and those run before the constructor body, so
        // it is already set when jbInit registers it.
        addCancelButton(cancelButton);
        
   }
    
    /** 
     * Sets the flag used to monitor if changes made to the control panels
     * have been saved.
     * 
     * @param changes <code>boolean</code> to set as new value
     */
    final void setHaveChanges(boolean changes)
    {
        // Change "have changes" flag.
        haveChanges = changes;
        
        // Update the state of the controlling panel contents based on the state of the settings.
        Debug.swingInvokeLater(
            new Runnable()
            {
                public void run()
                {
                    // The Runnable reads haveChanges when it runs, not when queued, so the last
                    // value set wins. Apply and the count field are enabled only with pending
                    // changes and valid sizes.
                    applyButton.setEnabled(haveChanges && screenSizePanel.isSizeValid());
                    numberOfScreensText.setEnabled(haveChanges && screenSizePanel.isSizeValid());
                }
            });
     }
 
    
    /** Controls processing when the "OK" button is pressed. */
    private void okProcessing()
    {
        // Only complete processing if we have changes to be saved.
        if(haveChanges || !validScreenCount)
        {
            // Only bother with this message if the changes are more serious...
            if(!screenSizePanel.isSizeValid() || !validScreenCount)
            {
                // Tell them if a logical operation cannot be performed based on current settings.
                int j = ModalDialog.showConfirmDialog(this,
                    i18n.getString("NewScreenDialog.cannotDoOk"),
                    i18n.getString("NewScreenDialog.cannotDoOkTitle"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE);
                // YES restores the saved size and location settings and hides the dialog; NO
                // leaves the dialog open for corrections.
                if(j == JOptionPane.YES_OPTION)
                {
                    cancelDialog();
                    return;
                }
            }
    
            // OK processing needs to do the basic processing to create screens.  If that is successful, we can 
            //  close the dialog.  If not, we leave the dialog open to force corrections.
            if(createScreens())
            {
                // The dialog closes only if every parent's screens were created; otherwise it
                // stays open.
                exitDialog();
            }
        }
        else
        {
            // If there are not changes made, we should just close the dialog.
            exitDialog();
        }
        
    }


    /** Closes the dialog without saving anyt changes. */
    private void cancelDialog()
    {
        // Restore the screen size panel, screen location and options.
        screenSizePanel.restoreSettings();
        creationLocation.restoreSettings();
        
        // Close the dialog.
        exitDialog();
    }
    

    /**
     * <code>ScreenSizePanelListener</code> method for processing changes to
     * screen sizes made on the dialog
     * <p>
     * {@inheritDoc}
     * 
     * @see com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanelListener#onScreenSizePanelChange()
     */
    public void onScreenSizePanelChange()
    {
        setHaveChanges(true);
    }


    /** 
     * Process screen number changes made on the dialog
     */
    final void processScreenCount()
    {
        // Validate the entered information in the "number of screens" entry in the dialog.
        // We can't allow the screen count to be changed if the screen size isn't valid.
        if(!screenSizePanel.isSizeValid())
        {
            // With invalid sizes the count is not parsed and validScreenCount keeps its previous
            // value.
            numberOfScreensText.setEnabled(false);
            return;
        }
        
        // Complete any active cell editing within the screen table.
        if(screenNameTable.isEditing())
        {
            TableCellEditor cellEditor = screenNameTable.getCellEditor();
            // Commits a name still being typed into screenNames before rows are added or removed.
            cellEditor.stopCellEditing();
        }
        
        // We must have changes to be validated!
        setHaveChanges(true);

        // If the screen count text hasn't been changed, we don't have anyt addiitonal work to do.
        if(numberOfScreensText.getText().equals(lastScreenCountText))
            return;
        // Marked invalid up front; only the in-range path below sets it back to true.
        validScreenCount = false;
        
        // Update the last checked screen count and validate its contents.
        lastScreenCountText = numberOfScreensText.getText();
        try
        {
            screenCount = Integer.parseInt(numberOfScreensText.getText());
            // Accepts 1 through 20: "20" passes; "21", "0", "-3" and "abc" fail. An out-of-range
            // number still lands in screenCount; only validScreenCount = false keeps it from being
            // used, and the rows stay as they were.
            if((screenCount > 0) && (screenCount < 21))
            {
                // The screen count is OK.
                createRows(screenCount);
                validScreenCount = true;
                return;
            }
        }
        catch(NumberFormatException e)
        {
            // We capture the exception to avoid excess stack traces.
        }

        // If we've reached this point, there is an invalid screen count.  We'll just leave the last valid settings 
        //  and tell the user.
        setHaveChanges(false);
        // Keep the count field usable so the user can correct the entered value.
        Debug.swingInvokeLater(
            new Runnable()
            {
                public void run()
                {
                    numberOfScreensText.setEnabled(true);
                }
            });
        // The exclusive upper bound, 21, is passed as the message argument.
        ModalDialog.showMessageDialog(this, i18n.getString("NewScreenDialog.badNumber",
            new Integer(21)),
            i18n.getString("NewScreenDialog.errorTitle"), JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Creates screens based on currently stored information for user's
     * input
     * <p>
     * If unsuccessful creating the screens for a given parent, a message is
     * presented stating the problem and processing continues with the next
     * parent in line.
     * 
     * @return TRUE if all screen were created successfully, FALSE if one
     *         was not added for some reason.
     */
    private boolean createScreens()
    {
        // Assume that no error will occur in the processing.
        String screenName = "";
        // Clearing this first forces processScreenCount below to reparse the field even if its
        // text is unchanged; createRows then returns early when the count is the same.
        boolean success = true;
        
        // Clear the last count text so the screen count is processed again.
        lastScreenCountText = "";

        // Only try to create the screens if there are not errors in the screen size input.
        if( !screenSizePanel.isSizeValid() || !validScreenCount)
            return(false);

        // Ensure we have no active edit processing going on in the related to the screen name table.
        processScreenCount();

        // Determine the appropriate relations for parent of newly added screens
        int buttonSelected = creationLocation.getSelectedRelation();
        // Each entry pairs a parent screen with the insertion index for its new screens, according
        // to the chosen relation.
        LinkedList parents = ActionUtilities.determinePastedParents(screenParents, context,
            buttonSelected);
        Iterator iter = parents.iterator();
    
        // We only continue if things are still all still correct with the current screen count and its 
        //  related elements.
        success = validScreenCount && screenSizePanel.validateSizes();
        if( success)
        {
            while(iter.hasNext())
            {
                // Create the screens.  Give a warning to the user if we should need to bail out and keep the dialog open.
                ScreenPasteEntry entry = (ScreenPasteEntry)iter.next();
                ScreenModel parentScreen = entry.screen;
                try
                {
                    // Every parent receives screenCount screens. entry.index++ puts them in
                    // consecutive positions: a start index of 2 and count of 3 give 2, 3, 4. This
                    // relies on screenNames having screenCount entries from createRows.
                    for(int i = 0; i < screenCount; i++)
                    {
                        // Parents that do not allow creation are skipped without counting as a
                        // failure.
                        if(parentScreen.canCreate())
                        {
                            // Remembered so the error message can name the screen that failed.
                            screenName = screenNames[i];
                            Dimension screenSize = screenSizePanel.getSize(WhiteboardContext.DEFAULT_SIZE);
                            ActionUtilities.createScreen(screenNames[i], context, screenSize,
                                parentScreen, entry.index++, false);
                        }
                    }
                }
                catch(Exception ex)
                {
                    // A failure stops the remaining screens for this parent only; later parents
                    // are still processed.
                    ModalDialog.showMessageDialog(this,
                        i18n.getString("NewScreenDialog.addError", screenName,
                        ex.getMessage()), i18n.getString("NewScreenDialog.addErrorTitle"),
                        JOptionPane.ERROR_MESSAGE);
                    success = false;
                }
            }
        }

        // If we successfully created all screens, we can can set the have changes flag to false, indiciating 
        //  that no further processing is required.
        if(success)
            setHaveChanges(false);
        return(success);
    }


    /**
     * Method used to exit the dialog
     * <p>
     * Simply hides the dialog after saving the current location selection
     * between dialog instances.
     */
    void exitDialog()
    {
        // Save the default button selection and then close the dialog.
        defaultButtonSelection = creationLocation.getSelectedRelation();
        // The relation is saved before hiding so the next showing restores it. This goes through
        // the overridden setVisible, which clears the screen names.
        setVisible(false);
    }


    /*
     * Inherit doc comment from parent.
     */
    public void setVisible(boolean vis)
    {
        // The one-argument form always uses the controller's current screen as the only parent.
        setVisible(vis, new ScreenModel[] { context.getController().getScreen() });
    }

    /**
     * Method used to replace the inherited <code>setVisible</code> method
     * <p>
     * The screen count is reset to one and, when showing the dialog, the
     * screen names and enabled controls are set up for the given parents.
     * The current size and location settings are saved so cancelling can
     * restore them.
     *
     * @param vis  TRUE if dialog needs to be made visible, FALSE otherwise
     * @param screenParents currently selected parents for new screens
     */
    public void setVisible(boolean vis, ScreenModel[] screenParents)
    {
        WBUtils.validateSwing();
        
        // Set when at least one parent allows screens to be created.
        boolean canModify = false;
        
        // Reset the new screen count back to one and reset the last count text value.
        screenCount = 1;
        // The field is set to "1" below, which differs from this empty text, so the next count
        // check reparses it.
        lastScreenCountText = "";
        
        // Only take special actions to establish the dialog when making it visible.
        if(vis)
        {
            // Determien if the parents of the new screen allow the screen relation to be changed.... only can move screens that have a parent!
            this.screenParents = screenParents;
            numberOfScreensText.setText( Integer.toString(screenCount));
            createRows(screenCount);
            setHaveChanges(true);
            boolean enable = false;
            // enable becomes true if any parent is not a root, canModify if any parent allows
            // creation. An empty parent array leaves both false and every control disabled.
            for( int i=0; i<screenParents.length;i++)
            {
                if(!(screenParents[i] instanceof ScreenRoot))
                    enable = true;
                if(screenParents[i].canCreate())
                    canModify = true;
            }
            
            // Enable the controls only if screens may be created.
            screenSizePanel.setEnabled(canModify);
            numberOfScreensText.setEnabled(canModify);
            screenNameTable.setEnabled(canModify);
            creationLocation.enableButtons(enable && canModify, 7);
            if( enable)
            {
                creationLocation.setButtonSelected(defaultButtonSelection);
            } // if( enable)...
            else
            {
                // When every parent is a root, selection falls back to the fixed value 8 instead
                // of the remembered choice.
                creationLocation.setButtonSelected(8);
            } // if( enable)...else...
        } // if( vis)
        else
        {
            // Clear the screen names when hiding the dialog
            screenNames = new String[0];

        }// if( vis)...else...

        // Edit the first name cell programmatically; editLock suppresses the empty name message.
        editLock = true;
        // Starting this edit first stops any edit in progress, which writes its value back through
        // setValueAt; editLock keeps an empty value there from raising the message. With no rows,
        // as when hiding, JTable starts no edit.
        screenNameTable.editCellAt(0, 1);
        editLock = false;
        
        // Save the current settings for dialog options and then show/hide the dialog.
        screenSizePanel.saveSettings();
        creationLocation.saveSettings();
        // Settings are saved before this call because a modal dialog does not return until hidden;
        // cancelling restores this snapshot.
        super.setVisible(vis);
    }


    /**
     * Adjusts the number of rows the screen name table contains
     * <p>
     * If the new number of screen is more than, the additioanl screens set
     * to the next numbers in the screen list for easy changing.
     * 
     * @param screenCount new number of screens to be inserted
     */
    void createRows(int screenCount)
    {
        // Prepare to build up the new screen list and then setting to the current screen names.
        int oldLength = screenNames.length;

        // If we have not changed things, nothing is to be done here.
        if(screenCount == oldLength)
            return;

        // Start with copying the quasi common area between the old and new list.
        int i = 0;
        // Typed names survive a count change: going from 3 to 5 keeps the first three and
        // generates two; going from 5 to 2 keeps the first two.
        String[] names = new String[screenCount];
        for(i = 0; (i < oldLength) && (i < screenCount); i++)
            names[i] = screenNames[i];

        // If there are additional screens, create those respective names.
        if(screenCount > oldLength)
        {
            for(; i < screenCount; i++)
            {
                // With several parents one name cannot fit all of them, so the default name is
                // built without a parent.
                if(screenParents.length == 1)
                    names[i] = ActionUtilities.nextScreenName(screenParents[0]);
                else
                    // Group screen name creation is an automatic.
                    names[i] = ActionUtilities.nextScreenName(null);
            }
        }

        // Save the created names.
        screenNames = names;

        // If we've more screens, adjust the model appropriately.
        if(screenCount > oldLength)
        {
            tableModel.fireTableRowsInserted(oldLength, screenCount - 1);
        }
        else
            // Adjust the model to remove UI rows.
            tableModel.fireTableRowsDeleted(screenCount, oldLength - 1);
    }

    /**
     * Static class representing model for table used to display and change
     * names/numbers of screens to be added.
     * 
     */
    static class ScreenNameTableModel extends AbstractTableModel
    {
        private final NewScreenDialog dialog; // instance owner

        /** Creates a new <code>ScreenNameTableModel</code>. */
        ScreenNameTableModel(NewScreenDialog dialog)
        {
            this.dialog = dialog;
        }
        
        /*
         * Interite docmentation from super.
         */
        public int getRowCount()
        {
            // Row count follows screenNames, so rows must be announced after screenNames is
            // replaced.
            return (dialog.screenNames.length);
        }

        /*
         * Inherite docmentation from super.
         */
        public int getColumnCount()
        {
            return (TOTAL_COLUMNS);
        }

        /*
         * Inherite docmentation from super.
         */
        public Object getValueAt(int row, int column)
        {
            try
            {
                switch(column)
                {
                    case NUMBER_COLUMN:
                        // Rows are numbered from 1: row 0 shows 1.
                        return (new Integer(row + 1));
                    case NAME_COLUMN:
                        return (dialog.screenNames[row]);
                }
                return (null);
            }
            catch(Exception ex)
            {
                // Lookups past the end of screenNames, or other failures, show an empty cell
                // instead of throwing into the painting code.
                return (null);
            }
        }

        /**
         * Returns the column name for the column sent into the method.
         * @param column
         * @return name of column at index given
         */
        public String getColumnName(int column)
        {
            switch(column)
            {
                case NUMBER_COLUMN:
                    return (dialog.numberColumnHeaderText);
                case NAME_COLUMN:
                   return (dialog.nameColumnHeaderText);
            }
            return("unknown");
        }

        /*
         * Inherite docmentation from super.
         */
        public Class getColumnClass(int column)
        {
            switch(column)
            {
                case NUMBER_COLUMN:
                {
                    // Resolved once and cached in static fields. Declaring Integer selects
                    // JTable's number renderer for this column.
                    return (integerClass == null
                        ? (integerClass = classForName("java.lang.Integer"))
                        : integerClass);
                }
                case NAME_COLUMN:
                {
                    return (stringClass == null
                        ? (stringClass = classForName("java.lang.String"))
                        : stringClass);
                }
            }
            return (objectClass == null
                ? (objectClass = classForName("java.lang.Object"))
                : objectClass);
        }

        /*
         * Inherite docmentation from super.
         */
        public boolean isCellEditable(int row, int column)
        {
            // Only names can be edited; the numbers follow row position.
            return (column == NAME_COLUMN);
        }

        /*
         * Inherite docmentation from super.
         */
        public void setValueAt(Object value, int row, int column)
        {
            // Values that are not Strings are ignored.
            if((column == NAME_COLUMN) && (value instanceof String))
            {
                // The name of a screen cannot be empty.
                if(((String)value).length() <= 0)
                {
                    // No message while the table is being edited programmatically.
                    if(dialog.editLock != true)
                    {
                        // We present a message for bad choices when editing the screen table for the dialog.
                        ModalDialog.showMessageDialog(dialog.dialogPanel,
                            i18n.getString("NewScreenDialog.emptyName"), i18n.getString("NewScreenDialog.emptyNameTitle"),
                            JOptionPane.ERROR_MESSAGE);
                        // Also prints the current stack trace to standard error.
                        Thread.currentThread().dumpStack();
                    }
                } // if((column == NAME_COLUMN)...
                else if((row >= 0) && (row < dialog.screenNames.length))
                    dialog.screenNames[row] = ((String)value);
            } // if((column == NAME_COLUMN)...
        }

        static Class integerClass;
        static Class objectClass;
        static Class stringClass;

    }// static class ScreenNameTableModel


    /* Local utility method to get class for string... */
    static Class classForName(String className)
    {
        try
        {
            return (Class.forName(className));
        }
        catch(ClassNotFoundException e)
        {
            // Rethrown as an Error, so callers need no checked-exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Validates the screen sizes when the size panel loses focus.
     */
    private FocusListener sizeFocusListener = new FocusListener()
        {
            public void focusGained(FocusEvent fevt)
            {
            }

            public void focusLost(FocusEvent fevt)
            {
                Component c = (Component)fevt.getSource();
                // Detached while validating, so a focus change caused by validateSizes does not
                // trigger it again.
                c.removeFocusListener(this);
                screenSizePanel.validateSizes();
                c.addFocusListener(this);
            }
        };

}
