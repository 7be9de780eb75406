package com.dormelio.groupware.calculator.module;

import com.dormelio.compatibility.CDialog;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.calculator.Function;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.LinkedList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class implements a value input dialog for the calculator module.  It
 * uses the Function class to parse and evaluate the input expression.  In
 * the event of a parse error it presents a dialog requesting correction.
 * <P>
 * The dialog also remembers the last several expression entered for easy
 * reference when desired.
 */
public class ValueInputDialog extends CDialog implements ActionListener
{
    /** The maximum number of input expressions kept in history. */
    public static final int HISTORY_LIMIT = 10;

    /** Localized resources */
    I18n i18n = new I18n(this);

    /** The expression field, which is a history editable combo-box */
    HistoryInputField expression = new HistoryInputField();

    JPanel dialog = new JPanel();

    JPanel buttons = new JPanel();

    BorderLayout dialogLayout = new BorderLayout();

    JButton okButton = new JButton();

    JButton cancelButton = new JButton();

    JPanel inputArea = new JPanel();

    JLabel promptLabel = new JLabel();

    JLabel iconLabel = new JLabel();

    JCheckBox markResult = new JCheckBox();

    GridBagLayout inputLayout = new GridBagLayout();

    ImageIcon icon = null;

    /** The history list of recently entered values */
    LinkedList history = new LinkedList();

    /** The model of history values used by the expression combo-box */
    DefaultComboBoxModel model = new DefaultComboBoxModel();

    /** The current input value and other associated data */
    InputValue value = null;

    /** The list of predefined values */
    static final String[] vars = { "pi", "e" };

    /** The single dialog instance used by showInputDialog */
    static ValueInputDialog dlg = null;

    JPanel controls = new JPanel();

    GridLayout buttonGridLayout = new GridLayout();

    /**
     * Creates an instance of <code>ValueInputDialog</code>.
     *
     * @param parent Frame from which the dialog is displayed
     * @param prompt  String to display above the input field, or null for
     *                  the default prompt
     * @param title   String to display in the dialog's title bar
     * @param modal   True for a modal dialog, false for one that allows
     *                  other windows to be active at the same time
     */
    public ValueInputDialog(Frame parent, String prompt, String title,
            boolean modal)
    {
        super(parent, title, modal);
        try {
            jbInit();
        } catch (Exception e) {
            // A failure while building the components is only logged, so the dialog may be left
            // partly built.
            Debug.exception(this, "ValueInputDialog", e, true);
        }
        // Runs after jbInit, so a null prompt keeps the default text set there.
        if (prompt != null)
            promptLabel.setText(prompt);
    }

    /**
     * Enables or disables the mark the result option for the dialog.  Option
     * is always reset to unselected when disabled.
     */
    public void setMarkEnabled(boolean canMark)
    {
        markResult.setEnabled(canMark);
        if (!canMark)
            markResult.setSelected(false);
    }

    /** Returns whether marking the result is enabled or not. */
    public boolean isMarkEnabled()
    {
        return markResult.isEnabled();
    }

    /**
     * Sets the prompt displayed in the dialog above the input field.
     *
     * @param prompt The new prompt
     */
    public void setPrompt(String prompt)
    {
        promptLabel.setText(prompt);
    }

    /**
     * Gets the prompt displayed in the dialog above the input field.
     *
     * @return The current prompt
     */
    public String getPrompt()
    {
        return promptLabel.getText();
    }

    /**
     * Initializes the dialog's components.
     */
    private void jbInit()
        throws Exception
    {
        // Icon for this window.
        icon = i18n.getIcon("ValueInputDialog.icon");

        // Catch the window being closed via the window frame
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent we)
            {
                // Closing through the window frame counts as a cancel, so showInputDialog returns
                // null just as it does for the Cancel button.
                value = null;
                // Closes any open history popup so it does not outlive the hidden dialog.
                expression.hidePopup();
            }
        });

        // Setup the general layout
        inputArea.setLayout(inputLayout);
        promptLabel.setText(i18n.getString("ValueInputDialog.defaultPrompt"));
        iconLabel.setIcon(icon);
        markResult.setText(i18n.getString("ValueInputDialog.markOption"));

        // Buttons and listeners
        okButton.setPreferredSize(new Dimension(75, 27));
        okButton.addActionListener(this);
        cancelButton.setPreferredSize(new Dimension(75, 27));
        cancelButton.addActionListener(this);

        // Plug the components into the main container
        dialog.setMinimumSize(new Dimension(275, 120));
        dialog.setPreferredSize(new Dimension(350, 120));
        buttons.setLayout(buttonGridLayout);
        buttonGridLayout.setHgap(5);
        getContentPane().add(dialog, null);
        dialog.setLayout(dialogLayout);
        okButton.setText(i18n.getString("ValueInputDialog.ok"));
        cancelButton.setText(i18n.getString("ValueInputDialog.cancel"));
        dialog.add(inputArea, BorderLayout.CENTER);
        // Only the expression field has horizontal weight, so it takes all extra width when the
        // dialog is resized.
        inputArea.add(expression,
                new GridBagConstraints(1, 1, 1, 1, 1., 0., GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 15), 0, 0));
        inputArea.add(markResult,
                new GridBagConstraints(1, 2, 1, 1, 0., 0.,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        // The icon spans rows 0 to 2 of column 0, beside the prompt, the expression field and the
        // mark option.
        inputArea.add(iconLabel,
                new GridBagConstraints(0, 0, 1, 3, 0., 0.,
                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                        new Insets(0, 15, 0, 15), 0, 0));
        inputArea.add(promptLabel,
                new GridBagConstraints(1, 0, 1, 1, 0., 0.,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        dialog.add(controls, BorderLayout.SOUTH);
        controls.add(buttons, null);
        buttons.add(okButton, null);
        buttons.add(cancelButton, null);

        // Finalize the dialog
        SwingUtilities.getRootPane(okButton).setDefaultButton(okButton);
        // The OK button is the default button, so Enter in the dialog runs evalExpression.
        pack();
    }

    /** Called when one of the action buttons are pressed. */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton)
            evalExpression();
        else if (e.getSource() == cancelButton)
            cancelButton_actionPerformed(e);
        else
            Debug.error(this, "actionPerformed",
                    "Unexpected event - " + e);
    }

    /**
     * Attempts to evaluate the expression entered.  If unsuccessful it
     * leaves the dialog unchanged.  If successful it updates the input value
     * for retrevial by the caller, complete with any necessary mark setting,
     * then hides the dialog ending the modal state.
     */
    void evalExpression()
    {
        // Check for blank input, this is not permitted
        String current = (String)expression.getSelectedItem();
        boolean found = false;
        // Empty or whitespace-only input is rejected and the dialog stays open with the value
        // unchanged.
        if (current == null || current.trim().equals("")) {
            ModalDialog.showMessageDialog(this,
                    i18n.getString("ValueInputDialog.blankInput"),
                    i18n.getString("ValueInputDialog.badInputTitle"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Attempt to parse the input expression
        Function expr;
        try {
            expr = new Function(current, vars);
        } catch (ParseException ex) {
            ModalDialog.showMessageDialog(this, ex.getMessage(),
                    i18n.getString("ValueInputDialog.badInputTitle"),
                    JOptionPane.ERROR_MESSAGE);
            // A parse error keeps the dialog open so the user can correct the input; nothing is
            // added to the history.
            return;
        }

        // Add the expression into the input history/return
        expression.addInputHistory(current);

        // Evaluate the expression using default variable values
        expr.setVariable("e", Math.E);
        // Each accepted input gets a new InputValue, so an object returned by an earlier showing
        // is never changed.
        value = new InputValue();
        value.setMark = markResult.isSelected();
        value.value = expr.setVariable("pi", Math.PI);

        // Hide the dialog for retrieval by the caller
        expression.hidePopup();
        setVisible(false);
    }

    /** Returns the resulting value of the dialog. */
    public InputValue getInputValue()
    {
        return value;
    }


    //
    // Convenience methods, and dialog helpers
    //

    static Window getWindowForComponent(Component parentComponent)
    {
        // With no component left, the shared JOptionPane root frame serves as the owner.
        if (parentComponent == null)
            return JOptionPane.getRootFrame();
        // Windows that are not Frames, such as dialogs, are skipped, and the search keeps climbing
        // their parents.
        if (parentComponent instanceof Frame)
            return (Window)parentComponent;
        return getWindowForComponent(parentComponent.getParent());
    }

    void cancelButton_actionPerformed(ActionEvent e)
    {
        // A null value tells the caller the input was cancelled.
        value = null;
        expression.hidePopup();
        setVisible(false);
    }

    static InputValue showInputDialog(Component parent, String msg, String title,
            boolean canMark)
    {
        // Get the parent component's frame
        Window parentWindow = getWindowForComponent(parent);

        // Set up the dialog to display the message
        if (dlg == null) {
            // The owner is fixed only when the single instance is first created; later calls reuse
            // it with that owner and change only the title and prompt.
            if (parentWindow instanceof Frame)
                dlg = new ValueInputDialog((Frame)parentWindow, msg,
                        title, true);
            else
                dlg = new ValueInputDialog(null, msg,
                        title, true);
        } else {
            dlg.setTitle(title);
            dlg.setPrompt(msg);
        }
        // Disabling also clears the check box, but when it is enabled the previous selection
        // carries over from the last showing.
        dlg.setMarkEnabled(canMark);

        // Show the dialog in the center of the parent
        dlg.setLocationRelativeTo(parent);
        // The dialog is modal, so this call blocks until OK, Cancel or a window close hides it,
        // and the value read below is already final.
        dlg.show();

        // Return the current value of the dialog
        return dlg.getInputValue();
    }


    /**
     * Internal class that contains the input value as well as other data,
     * such as whether to mark the result.
     */
    public class InputValue
    {
        /**
         * Values stay false and 0 until a successful evaluation sets them.
         */
        public boolean setMark = false;
        public double value = 0.;
    }
}
