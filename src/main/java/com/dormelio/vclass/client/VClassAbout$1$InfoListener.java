/*
 * Opens a fixed URL in the system browser when an action fires. If the launch throws anything, an
 * error dialog built from the owning about box's localized strings is shown over the button that
 * fired the event.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

class InfoListener implements ActionListener {
    /** The about dialog whose strings are used for error messages */
    private final VClassAbout owner;

    String url;

    public InfoListener(VClassAbout owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            BrowserUtil.gotoURL(url);
        } catch (Throwable t) {
            // The event source is cast to JButton, so this listener should only be registered on
            // buttons.
            ModalDialog.showMessageDialog((JButton)e.getSource(),
                                          owner.i18n.getString("VClassAbout.cantLaunchBrowser", url),
                                          owner.i18n.getString("VClassAbout.cantLaunchTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
