/*
 * Dialog that asks for a source URL and a push option. showDialog marks the result as canceled,
 * validates the current field text and shows the dialog. The load button parses the field into url
 * and hides the dialog, clearing canceled, while cancel sets url to null. A document listener
 * re-validates on every edit, so the load button is enabled only while the text parses as a URL.
 * Callers read getSelectedURL and isPushSelected afterwards.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.gui.EasyDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LoadDialog
    extends EasyDialog
{
    private static final I18n i18n = new I18n (LoadDialog.class);

    private JPanel content = new JPanel();
    private JButton loadBtn = new JButton();
    private JButton cancelBtn = new JButton();
    private JLabel urlLabel = new JLabel();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JTextField urlField = new JTextField();
    private JCheckBox push = new JCheckBox();

    private URL url = null;
    private File file = null;
    private File wdir = null;

    private boolean canceled;

    public LoadDialog (Component parent)
    {
        super (parent, i18n.getString ("TransferBean.loadURLTitle"));

        try
        {
            jbInit();
            pack();
            // Keeps the packed height but fixes the width at 425 pixels.
            setSize (425, super.getSize().height);
        }
        catch (Exception ex)
        {
            // A layout failure is only printed, so the dialog is still built, possibly without
            // some controls.
            ex.printStackTrace();
        }
    }

    private void jbInit()
        throws Exception
    {
        content.setLayout (gridBagLayout1);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;

        urlLabel.setText (i18n.getString ("LoadDialog.srcUrlLabel"));
        content.add (urlLabel, gbc);

        // The URL field takes all extra width in the first row.
        gbc.gridx = 1;
        gbc.weightx = 100;
        gbc.insets.left = 6;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        if (url != null)
            urlField.setText (url.toString());

        content.add (urlField, gbc);

        // The checkbox takes the second row across both columns. Because gbc is reused,
        // insets.left is reset to 0 and the top inset of 6 carries to any later add.
        gbc.gridy = 1;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.NONE;

        push.setText (i18n.getString ("LoadDialog.push"));

        content.add (push, gbc);

        super.setContent (content);

        cancelBtn.setText (i18n.getString ("LoadDialog.cancel"));
        super.addCancelButton (cancelBtn);

        loadBtn.setText (i18n.getString ("LoadDialog.load"));
        super.addActionButton (loadBtn, true);

        super.setInitialFocus (urlField);

        // Every edit re-runs validateURL, so the enabled state of loadBtn follows the text as it
        // is typed.
        urlField.getDocument().addDocumentListener (
            new DocumentListener()
            {
                public void insertUpdate (DocumentEvent evt)
                { validateURL(); }
                public void removeUpdate (DocumentEvent evt)
                { validateURL(); }
                public void changedUpdate (DocumentEvent evt)
                { validateURL(); }
            });

        loadBtn.addActionListener (
            new ActionListener()
            {
                public void actionPerformed (ActionEvent evt)
                {
                    // Cleared before parsing. A malformed URL leaves the dialog open and url
                    // unchanged.
                    canceled = false;

                    try
                    {
                        url = new URL (urlField.getText());
                        hide();
                    }
                    catch (MalformedURLException ex)
                    {
                    }
                }
            });

        cancelBtn.addActionListener (
            new ActionListener()
            {
                public void actionPerformed (ActionEvent evt)
                {
                    // Cancel also clears url, so getSelectedURL returns null after a cancel.
                    canceled = true;
                    url = null;
                    hide();
                }
            });
    }

    /**
     * Stores url and mirrors it into the field. Null clears url but leaves the field text as it
     * was.
     */
    public void setSelectedURL (URL url)
    {
        this.url = url;
        if (url != null)
            urlField.setText (url.toString());
    }

    public URL getSelectedURL()
    { return url; }

    public void setPushSelected (boolean selected)
    { push.setSelected (selected); }

    public boolean isPushSelected()
    { return push.isSelected(); }

    private void validateURL()
    {
        try
        {
            new URL (urlField.getText());
            loadBtn.setEnabled (true);
        }
        catch (MalformedURLException ex)
        {
            loadBtn.setEnabled (false);
        }
    }

    public int showDialog()
    {
        // Starts as canceled; only the load handler sets it to false.
        canceled = true;
        // Validates before showing, so the button state matches a URL preset through
        // setSelectedURL.
        validateURL();
        super.show();

        // 0 when loaded, 1 when canceled
        return canceled ? 1 : 0;
    }
}
