/*
 * Sends the chair holder's (moderator's) commands for a conference: it removes participants by
 * writing each one's short address into a channel data message, and it passes another
 * participant's address to the shared Chair object to give or take the chair. Each action does
 * nothing unless ChairProtocol reports that the local client holds the chair. Property events keep
 * the cached moderator and participant descriptions in step with the client list. A "chair" event
 * opens a notice when the local user newly holds the chair.
 */
package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

public class ChairBean extends ApplicationBean implements PropertyChangeListener {
    /**
     * Passed as the first argument of showMessageDialogAsync for the new-chair notice; ChairModule
     * passes -1 in that position for its error dialogs.
     */
    final private static int CHAIR_CONFIRM_TIMEOUT = 8;

    I18n i18n = new I18n(this);
    /**
     * Read with no store at construction; propertyChange replaces both values with ones read from
     * the client list once a label property changes.
     */
    String chairDesc = LabelProps.get(null, "Label.Moderator");
    String participantDesc = LabelProps.get(null, "Label.Participant");
    String title;

    public ChairBean() {
    }

    @Override
    public void setClient(Client client) {
        // The client list is cast to PropertyStore so that changes to either label can refresh
        // chairDesc and participantDesc.
        super.setClient(client, new ChairProtocol(), null, null, this);
        ((PropertyStore) clients).addPropertyChangeListener("Label.Moderator", this);
        ((PropertyStore) clients).addPropertyChangeListener("Label.Participant", this);
    }

    /**
     * The message is built before any dialog appears, so a write failure never asks the user.
     * Every path that does not fire the message disposes of it: a write failure or an answer other
     * than YES.
     */
    public void removeParticipant(ClientInfo who, boolean confirm) {
        Chair chair = ChairProtocol.getChair(super.client);

        if (chair.isMe()) {
            ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, (byte) 1);
            DataOutputStream out = msg.write();

            try {
                out.writeShort(who.getAddress());
                out.close();
            } catch (IOException e) {
                Debug.exception(this, "removeParticipant", e, true);

                // If writeShort threw, the stream was never closed; the second close is tried and
                // its error is ignored, because the message is thrown away anyway.
                try {
                    out.close();
                } catch (IOException ee) {
                }

                msg.dispose();
                return;
            }

            if (confirm) {
                int reply = ModalDialog.showConfirmDialog(getAppFrame(), i18n.getString("ChairBean.removeQuery", who.getDisplayName()), i18n.getString("ChairBean.removeTitle", participantDesc), JOptionPane.YES_NO_OPTION);
                if (reply != JOptionPane.YES_OPTION) {
                    // Remove operation canceled by user.
                    msg.dispose();
                    return;
                }
            }

            // Ownership of the message passes to fireChannelData, so it is not disposed here.
            fireChannelData(msg);
        }
    }

    /**
     * Each participant is confirmed on its own. YES sends that entry, NO skips only that entry,
     * and CANCEL or closing the dialog stops the loop. Messages fired for earlier entries stay
     * sent. Example: three selected, with answers YES, NO and CANCEL, sends one message.
     */
    public void removeParticipants(ClientInfo[] who, boolean confirm) {
        if (who == null) {
            return;
        }

        Chair chair = ChairProtocol.getChair(super.client);
        Chair chairOfRecord = ChairProtocol.getChairOfRecord(super.client);
        if (chair.isMe()) {
            for (int i = 0; i < who.length; i++) {
                if (confirm) {
                    int reply = ModalDialog.showConfirmDialog(getAppFrame(), i18n.getString("ChairBean.removeQuery", who[i].getDisplayName()), i18n.getString("ChairBean.removeTitle", participantDesc), JOptionPane.YES_NO_CANCEL_OPTION);
                    switch (reply) {
                        case JOptionPane.YES_OPTION:
                            break;
                        case JOptionPane.NO_OPTION:
                            continue;
                        case JOptionPane.CANCEL_OPTION:
                            return;
                        default:
                            return;
                    }
                }

                // A separate message is built for each participant, and only after that
                // participant is confirmed, so a skipped entry allocates nothing.
                ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, (byte) 1);
                DataOutputStream out = msg.write();

                try {
                    out.writeShort(who[i].getAddress());
                    out.close();
                } catch (IOException e) {
                    Debug.exception(this, "removeParticipants", e, true);

                    try {
                        out.close();
                    } catch (IOException ee) {
                    }

                    msg.dispose();
                    // A write failure ends the whole batch, not just the current entry.
                    return;
                }

                fireChannelData(msg);
            }
        }
    }

    public void giveChair(ClientInfo who, boolean confirm) {
        if (who == null) {
            return;
        }

        Chair chair = ChairProtocol.getChair(super.client);
        short addr = who.getAddress();

        // Only the current chair holder can hand the chair on; any reply other than YES, closing
        // the dialog included, aborts.
        if (chair.isMe()) {
            if (confirm) {
                int reply = ModalDialog.showConfirmDialog(getAppFrame(), i18n.getString("ChairBean.giveChairQuery", chairDesc, who.getDisplayName()), i18n.getString("ChairBean.giveChairTitle", chairDesc), JOptionPane.YES_NO_OPTION);
                if (reply != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            chair.add(addr);
        }
    }

    public void takeChair(ClientInfo who) {
        if (who == null) {
            return;
        }

        Chair chairOfRecord = ChairProtocol.getChairOfRecord(super.client);
        Chair chair = ChairProtocol.getChair(super.client);
        short addr = who.getAddress();

        // An address in the chair of record is never removed here, and nothing is reported;
        // ChairModule runs the same check first so it can show an error.
        if (chair.isMe() && !chairOfRecord.contains(addr)) {
            chair.remove(addr);
        }
    }

    /**
     * A "chair" event builds the previous Chair from the event's old value, and the notice shows
     * only when the local client moves from not holding to holding the chair, so later updates do
     * not notify again. Any other property is taken to be one of the two labels registered in
     * setClient.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String propertyName = e.getPropertyName();

        if (propertyName.equals("chair")) {
            Chair chair = ChairProtocol.getChair(super.client);
            Chair oldChair = new Chair(super.client, e.getOldValue());

            if (chair.isMe() && !oldChair.isMe()) {
                ModalDialog.showMessageDialogAsync(CHAIR_CONFIRM_TIMEOUT, getAppFrame(), i18n.getString("ChairBean.notifyMsg", chairDesc), i18n.getString("ChairBean.notifyTitle", chairDesc), JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Must be participant/moderator label change so update cached strings.
            chairDesc = LabelProps.get(super.clients, "Label.Moderator");
            participantDesc = LabelProps.get(super.clients, "Label.Participant");
        }
    }
}
