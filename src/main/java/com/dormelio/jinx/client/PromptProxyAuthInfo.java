package com.dormelio.jinx.client;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;
import java.util.HashMap;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * <p>A PromptProxyAuthInfo represents a set of proxy authentication
 * information, separated into individual authorization realms and tagged
 * with serial numbers, that must be kept in an internally consistent
 * state. If a login attempt succeeds with the information retrieved with
 * serial number <tt>N</tt>, only a subsequent attempt using the same
 * serial number should cause a prompt. Any other serial number implies
 * that the user has brought up the prompt dialog and entered a new
 * user name and/or password.</p>
 *
 * <p>Note that this handler will only accept data entered from the GUI.
 * Any other entry methods require voodoo magic that is outside the scope
 * of the current work.</p>
 *
 */
public class PromptProxyAuthInfo implements ProxyAuthInfo
{
    /**
     * A www-authenticate realm defines info entered in a proxy
     * authenticate prompt dialog for a particular authorization realm.
     *
     */
    private static class RealmInfo
    {
        /** The serial number for this realm. */
        int serial = 1;

        /** The user name for the realm. */
        String user = null;

        /** The password for the realm. */
        String pass = null;
    }



    /** The localization resources. */
    private I18n i18n = new I18n(this);

    /** The parent component used for displaying prompts. */
    private Component owner = null;

    /** The set of authorization realms for this info set. */
    private HashMap realms = new HashMap();



    /**
     * Creates a proxy authentication info handler.
     *
     */
    public PromptProxyAuthInfo()
    {
        // Without an owner, prompts are shown with a null parent component.
        this(null);
    }

    /**
     * Creates a proxy authentication info handler, using the given
     * parent component to center prompts over.
     *
     * @param owner the component over which prompts should be centered
     *      if not <tt>null</tt>; <tt>null</tt> if centering isn't
     *      required.
     */
    public PromptProxyAuthInfo(Component owner)
    {
        this.owner = owner;
    }

    // ProxyAuthInfo Implementation

    /**
     * Gets the user name from this proxy authentication info set for
     * the specified realm. If the realm does not yet exist, or the
     * serial number is not current, this method will prompt the user
     * for credentials.
     *
     * @param realm the proxy authorization realm whose user is being
     *      retrieved.
     * @param serial the serial number of the last <em>failed</em>
     *      request.
     * @return the user name for the realm
     */
    public String getUser(String realm, int serial)
    {
        // A stored serial at or below the caller's failed serial means the credentials from that
        // attempt were rejected, so the user is asked again. Example: the stored serial is 1 and a
        // request fails. getUser(realm, 1) prompts and stores serial 2. The following
        // getPass(realm, 1) sees 2 > 1 and returns the new password without prompting a second
        // time.
        RealmInfo ri = (RealmInfo)realms.get(realm);

        // Missing or old realm info? Update it.
        if (ri == null || ri.serial <= serial)
            ri = updateRealm(realm);

        // Null when the user cancelled. A cancel leaves any earlier entry in place with its old
        // serial, so the next call with the same serial prompts again.
        return (ri == null) ? null : ri.user;
    }

    /**
     * Gets the proxy password from this authentication info set for the
     * specified realm. If the realm does not yet exist, or the serial
     * number is not current, this method will prompt the user for
     * credentials.
     *
     * @param realm the proxy authorization realm whose password is being
     *      retrieved.
     * @param serial the serial number of the last <em>failed</em>
     *      request.
     * @return the password for the realm
     */
    public String getPass(String realm, int serial)
    {
        // Same rule as getUser(), so whichever of the pair is called first after a failure does
        // the prompting.
        RealmInfo ri = (RealmInfo)realms.get(realm);

        // Missing or old realm info? Update it.
        if (ri == null || ri.serial <= serial)
            ri = updateRealm(realm);

        return (ri == null) ? null : ri.pass;
    }

    /**
     * Returns the serial number for the specified realm. Serial number
     * updates indicate that the user has brought up the proxy auth
     * prompt dialog and entered a new user name and/or password.
     *
     * @param realm the proxy authorization realm whose serial number is
     *      being retrieved.
     * @return the serial number for the specified realm.
     */
    public int getSerialNo(String realm)
    {
        RealmInfo ri = (RealmInfo)realms.get(realm);
        // -1 marks a realm not yet entered. Stored serials start at 1, so passing -1 back to
        // getUser() or getPass() never forces a new prompt for a realm that already has an entry.
        return (ri == null) ? -1 : ri.serial;
    }

    // Internal Methods

    /**
     * Updates the user name and password to use for the specified
     * realm, by prompting the user. If the user cancels the prompt,
     * this method returns <tt>null</tt>.
     *
     * @param realm the proxy authorization realm being updated.
     * @return the updated username and password, or <tt>null</tt> if
     *      the update failed.
     */
    private RealmInfo updateRealm(String realm)
    {
        // The main prompt
        Component[] parts = new Component[5];

        // Set up controls
        Properties props = System.getProperties();
        // The name defaults to the local login name, or to the name last entered for this realm if
        // there is one. The password field always starts empty.
        JTextField  user = new JTextField(props.getProperty("user.name"));
        JPasswordField pass = new JPasswordField();
        RealmInfo oldRI = (RealmInfo)realms.get(realm);

        // Absurd to have to turn this on manually again, but it's safe
        if(UIManager.getLookAndFeel().getID().equals("Aqua")) {
            pass.setEchoChar((char)0x2022);
        }

        if (oldRI != null)
            user.setText(oldRI.user);

        // Unbind enter in both fields, so we can use them for OK
        user.getKeymap().removeKeyStrokeBinding(KeyStroke.
            getKeyStroke(KeyEvent.VK_ENTER, 0) );
        pass.getKeymap().removeKeyStrokeBinding(KeyStroke.
            getKeyStroke(KeyEvent.VK_ENTER, 0) );

        // Assemble prompt elements
        parts[0] = new JLabel(i18n.getString("PromptProxyAuthInfo.prompt",
            realm));
        parts[1] = new JLabel(i18n.getString("PromptProxyAuthInfo.userLabel"));
        parts[2] = user;
        parts[3] = new JLabel(i18n.getString("PromptProxyAuthInfo.passLabel"));
        parts[4] = pass;

        // The name and password
        String nm, pw;

        // Loop until we get good data
        while (true)
        {
            // Set up the prompt
            JOptionPane pane = new JOptionPane(parts,
                JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                null, null, null);

            // Perform the modal prompt
            ModalDialog.showCustomDialog(owner, pane, i18n.
                getString("PromptProxyAuthInfo.title"), pass);

            // Get the result
            int option = -1;
            // Any value that is not an Integer is treated as cancel.
            Object selectedValue = pane.getValue();
            if(selectedValue instanceof Integer) {
                option = ((Integer)selectedValue).intValue();
            }

            // If cancelled exit the loop
            if (option != JOptionPane.OK_OPTION)
                return null;

            // Now process the user's name and password
            nm = user.getText().trim();
            // Both fields are trimmed, so whitespace-only input counts as blank and stored values
            // never keep leading or trailing spaces.
            pw = new String(pass.getPassword()).trim();

            // If the user name was cleared, error and try again
            if (nm.equals(""))
            {
                // The same fields are reused on each pass, so the typed text is still there when
                // the prompt reappears after this message.
                ModalDialog.showMessageDialog(owner, i18n.
                    getString("PromptProxyAuthInfo.blankNameMsg"), i18n.
                    getString("PromptProxyAuthInfo.errorTitle"),
                    JOptionPane.ERROR_MESSAGE);
            }
            // If the password was cleared, error and try again
            else if (pw.equals(""))
            {
                ModalDialog.showMessageDialog(owner, i18n.
                    getString("PromptProxyAuthInfo.blankPassMsg"), i18n.
                    getString("PromptProxyAuthInfo.errorTitle"),
                    JOptionPane.ERROR_MESSAGE);
            }
            else
                break;
        }

        // Good! Make the new realm info object
        RealmInfo newRI = new RealmInfo();
        // A re-entered realm gets the next serial, so callers holding the old serial see it as
        // newer. A first entry keeps the default of 1.
        if (oldRI != null)
            newRI.serial = oldRI.serial + 1;

        // Stored only after OK with both fields non-blank. It replaces any previous entry for the
        // realm.
        newRI.user = nm;
        newRI.pass = pw;

        // Register the new realm
        realms.put(realm, newRI);
        return newRI;
    }
}
