package com.dormelio.groupware.multimedia.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * The warning shown to the chair before the media library: what is played opens on the
 * computer of everyone in the session. The chair may choose not to see it again.
 */
public class MultimediaWarnDialog extends CDialog
{
    private I18n i18n = new I18n(this);
    private JCheckBox again = new JCheckBox(i18n.getString("MultimediaWarnDialog.warnAgain"), true);

    /**
     * @param owner   the frame the dialog belongs to
     * @param modal   whether show() waits until the dialog is closed
     * @param clients the session's members, whom the warning counts
     */
    public MultimediaWarnDialog(Frame owner, Boolean modal, ClientList clients)
    {
        super(owner, modal.booleanValue());
        setTitle(i18n.getString("MultimediaWarnDialog.title"));
        JOptionPane pane = new JOptionPane(
            new Object[] {
                i18n.getString("MultimediaWarnDialog.message",
                    Integer.toString(clients.getVisibleSize())),
                again },
            JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION,
            i18n.getIcon("MultimediaWarnDialog.warnIcon"));
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                setVisible(false);
            }
        });
        setContentPane(pane);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Whether the chair wants the warning again next time.
     */
    public boolean warnAgain()
    {
        return again.isSelected();
    }
}
