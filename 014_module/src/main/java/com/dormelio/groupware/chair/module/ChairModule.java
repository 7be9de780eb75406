/*
 * Puts the chair (moderator) controls into the host application's menus and popups and sends their
 * actions to a ChairBean. configure(Client, Frame) sets everything up: it creates the bean, stores
 * the client and its client list, and registers for chair, lock and label properties. The
 * no-argument configure always throws. The participant selector, set and cleared by selection
 * events, decides which items are enabled and which popup items appear, and updateUI rebuilds this
 * on the Swing thread after each property or selection change. The "unlocked" check box and the
 * shared "chair.locked" property update each other, and the recursive flag stops each side from
 * echoing the other.
 */
package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ChairModule extends ModuleAdapter implements ActionListener, ItemListener, PropertyChangeListener, ParticipantSelectionListener {
    I18n i18n = new I18n(this);
    /**
     * Menu items added by updateUI with first argument 1; each has a *Popup twin added with first
     * argument 3, and each twin triggers the same action.
     */
    JMenuItem remove = new CMenuItem();
    JMenuItem give = new CMenuItem();
    JMenuItem take = new CMenuItem();
    JMenuItem removePopup = new CMenuItem();
    JMenuItem givePopup = new CMenuItem();
    JMenuItem takePopup = new CMenuItem();
    /**
     * Checked means "chair.locked" is false; it starts checked, and propertyChange keeps it
     * matched to the property.
     */
    JCheckBoxMenuItem unlocked = new CCheckBoxMenuItem();
    ChairBean chairBean = null;
    Client client = null;
    ClientList clients = null;
    String title = i18n.getString("ChairModule.title");
    ParticipantSelector selector = null;
    /**
     * Set while code changes the check box or the lock property, so itemStateChanged ignores the
     * item events that result.
     */
    boolean recursive = false;

    public ChairModule() {
        super("Chair");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(1);
        registerTitleAndMnemonic(title);
        registerSelectionListener(this);

        // All items share this listener; actionPerformed tells them apart by comparing object
        // identity with the event source.
        remove.addActionListener(this);
        give.addActionListener(this);
        take.addActionListener(this);
        removePopup.addActionListener(this);
        givePopup.addActionListener(this);
        takePopup.addActionListener(this);
        unlocked.setState(true);
        unlocked.addItemListener(this);
    }

    @Override
    public void configure() throws ModuleInapplicableException {
        // Always refuses, so the module only works when given a conference client through the
        // other configure.
        throw new ModuleInapplicableException("The " + getClass().getName() + " module is irrelevant outside of a conference.");
    }

    /**
     * The bean receives its frame and client before setBean is called. The client list is stored
     * before listeners are registered and labels are set, because both read it.
     */
    @Override
    public void configure(Client client, Frame top) {
        chairBean = new ChairBean();
        chairBean.setAppFrame(top);
        chairBean.setClient(client);
        setBean(chairBean);
        this.client = client;
        clients = ((Connection) client).getClientList();

        ((PropertyStore) clients).addPropertyChangeListener("chair", this);
        ((PropertyStore) clients).addPropertyChangeListener("chair.locked", this);
        ((PropertyStore) clients).addPropertyChangeListener("Label.Moderator", this);
        ((PropertyStore) clients).addPropertyChangeListener("Label.Participants", this);
        ((PropertyStore) clients).addPropertyChangeListener("Label.Participant", this);
        ((PropertyStore) clients).addPropertyChangeListener("Label.Session", this);

        updateLabels();
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Before the module is attached, app is null; the title is only stored then, and getTitle
     * returns it.
     */
    public void setTitle(String newTitle) {
        title = newTitle;

        if (app != null) {
            app.setModuleTitle(this, title);
        }
    }

    /**
     * With no selector the selection counts as empty, so every action ends in an error dialog.
     * Remove needs at least one participant; give and take need exactly one. Example: two
     * participants selected for give shows the giveSelectReqd error and calls nothing. Every error
     * dialog is anchored to the remove item.
     */
    public void actionPerformed(ActionEvent e) {
        ClientInfo who[] = null;
        Object src = e.getSource();
        Chair chairOfRecord = ChairProtocol.getChairOfRecord(clients);

        if (selector == null) {
            who = new ClientInfo[0];
        } else {
            who = selector.getSelectedParticipants();
        }

        if ((src == remove) || (src == removePopup)) {
            if (who.length == 0) {
                ModalDialog.showMessageDialogAsync(-1, remove, i18n.getString("ChairModule.removeSelectReqd", LabelProps.get(clients, "Label.participant")), i18n.getString("ChairModule.removeTitle", LabelProps.get(clients, "Label.participant")), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // If the local user is in the selection, the whole removal is refused before any
            // participant is confirmed.
            for (int i = 0; i < who.length; i++) {
                if (who[i].isMe()) {
                    ModalDialog.showMessageDialogAsync(-1, remove, i18n.getString("ChairModule.selfRemove"), i18n.getString("ChairModule.removeTitle", LabelProps.get(clients, "Label.participant")), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            chairBean.removeParticipants(who, true);
        } else if ((src == give) || (src == givePopup)) {
            if (who.length != 1) {
                ModalDialog.showMessageDialogAsync(-1, remove, i18n.getString("ChairModule.giveSelectReqd", LabelProps.get(clients, "Label.moderator"), LabelProps.get(clients, "Label.participant")), i18n.getString("ChairModule.giveTitle", LabelProps.get(clients, "Label.moderator")), JOptionPane.ERROR_MESSAGE);
                return;
            }

            chairBean.giveChair(who[0], true);
        } else if ((src == take) || (src == takePopup)) {
            if (who.length != 1) {
                ModalDialog.showMessageDialogAsync(-1, remove, i18n.getString("ChairModule.takeSelectReqd", LabelProps.get(clients, "Label.moderator"), LabelProps.get(clients, "Label.participant")), i18n.getString("ChairModule.takeTitle", LabelProps.get(clients, "Label.moderator")), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // This check repeats the bean's guard so the user sees why a chair-of-record member
            // cannot lose the chair; the bean alone would ignore it.
            if (chairOfRecord.contains(who[0].getAddress())) {
                ModalDialog.showMessageDialogAsync(-1, remove, i18n.getString("ChairModule.takeChairOfRecord", LabelProps.get(clients, "Label.moderator"), who[0].getDisplayName()), i18n.getString("ChairModule.takeTitle", LabelProps.get(clients, "Label.moderator")), JOptionPane.ERROR_MESSAGE);
                return;
            }

            chairBean.takeChair(who[0]);
        }
    }

    /**
     * Writes the inverse of the check state to "chair.locked" only when it differs, so no
     * redundant property event fires. Example: the user unchecks the box, so newLocked is true; if
     * the property was false, it is set to true, and the event that follows makes propertyChange
     * set the box again on the Swing thread.
     */
    public void itemStateChanged(ItemEvent e) {
        if (recursive) {
            return;
        }

        recursive = true;
        boolean newLocked = !unlocked.getState();

        boolean wasLocked = ((AbstractPropertyStore) clients).getProperty("chair.locked", false);
        if (newLocked != wasLocked) {
            ((AbstractPropertyStore) clients).setProperty("chair.locked", newLocked);
        }
        recursive = false;
    }

    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();

        if (propertyName.equals("chair.locked")) {
            // toggle the check box to reflect the property to prevent
            // double toggle of the check box and to reflect changes
            // in the property state coming from multiple clients
            final boolean open = !((AbstractPropertyStore) clients).getProperty("chair.locked", false);
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    recursive = true;
                    unlocked.setState(open);
                    recursive = false;
                }
            });
        } else if (propertyName.equals("Label.Moderator") || propertyName.equals("Label.Participants") || propertyName.equals("Label.Participant") || propertyName.equals("Label.Session")) {
            updateLabels();
        }

        // Runs for every registered property, chair changes included, because holding the chair
        // decides which items are shown.
        updateUI();

        super.propertyChange(e);
    }

    public void participantSelectionChanged(ParticipantSelectionEvent e) {
        Chair chair = ChairProtocol.getChair(client);
        Chair chairOfRecord = ChairProtocol.getChairOfRecord(client);

        // Type 1 stores the selector the event carries and type 2 clears it; any other type leaves
        // the current selector in place.
        switch (e.getType()) {
            case 1: {
                selector = e.getParticipantSelector();

                break;
            }
            case 2:
                selector = null;
                break;
        }
        updateUI();
    }

    /**
     * Enabled states follow the selection count n: remove when n > 0, give and take when n == 1.
     * The menu items and the lock box are shown only to the chair holder. Popup give and take need
     * the chair and n == 1; popup remove needs the chair and n > 0. Example: the holder with two
     * selected gets remove enabled, give and take disabled, and only removePopup in the popup.
     */
    public void updateUI() {
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                int n = 0;
                Chair chair = ChairProtocol.getChair(client);

                if (selector != null) {
                    n = selector.getSelectedParticipantCount();
                }

                remove.setEnabled(n > 0);
                give.setEnabled(n == 1);
                take.setEnabled(n == 1);

                if (chair.isMe()) {
                    String chairDesc = LabelProps.get(clients, "Label.Moderator");
                    app.addInterfaceItem(ChairModule.this, 1, 2, give);
                    app.addInterfaceItem(ChairModule.this, 1, 2, take);
                    app.addInterfaceItem(ChairModule.this, 1, 2, remove);
                    app.addInterfaceItem(ChairModule.this, 1, 2, unlocked);
                    // While the local client holds the chair, the module title becomes the current
                    // moderator label.
                    app.setModuleTitle(ChairModule.this, chairDesc);
                } else {
                    app.removeInterfaceItem(ChairModule.this, 1, 2, give);
                    app.removeInterfaceItem(ChairModule.this, 1, 2, take);
                    app.removeInterfaceItem(ChairModule.this, 1, 2, remove);
                    app.removeInterfaceItem(ChairModule.this, 1, 2, unlocked);
                }

                if (chair.isMe() && (n == 1)) {
                    app.addInterfaceItem(ChairModule.this, 3, 2, givePopup);
                    app.addInterfaceItem(ChairModule.this, 3, 2, takePopup);
                } else {
                    app.removeInterfaceItem(ChairModule.this, 3, 2, givePopup);
                    app.removeInterfaceItem(ChairModule.this, 3, 2, takePopup);
                }

                if (chair.isMe() && (n > 0)) {
                    app.addInterfaceItem(ChairModule.this, 3, 2, removePopup);
                } else {
                    app.removeInterfaceItem(ChairModule.this, 3, 2, removePopup);
                }
            }
        });
    }

    /**
     * Runs at once on the event dispatch thread and is queued otherwise, so a call from another
     * thread returns before the texts change. The check box text uses the plural
     * "Label.Participants" label and the "Label.Session" label.
     */
    private void updateLabels() {
        Runnable run = new Runnable() {
            public void run() {
                setTitle(LabelProps.get(clients, "Label.Moderator"));
                remove.setText(i18n.getString("ChairModule.removeMenu", LabelProps.get(clients, "Label.Participant")));
                give.setText(i18n.getString("ChairModule.giveChairMenu", LabelProps.get(clients, "Label.Moderator")));
                take.setText(i18n.getString("ChairModule.takeChairMenu", LabelProps.get(clients, "Label.Moderator")));
                removePopup.setText(i18n.getString("ChairModule.removeMenu", LabelProps.get(clients, "Label.Participant")));
                givePopup.setText(i18n.getString("ChairModule.giveChairMenu", LabelProps.get(clients, "Label.Moderator")));
                takePopup.setText(i18n.getString("ChairModule.takeChairMenu", LabelProps.get(clients, "Label.Moderator")));
                unlocked.setText(i18n.getString("ChairModule.allowNewParticipants", LabelProps.get(clients, "Label.Participants"), LabelProps.get(clients, "Label.Session")));
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            Debug.swingInvokeLater(run);
        }
    }
}
