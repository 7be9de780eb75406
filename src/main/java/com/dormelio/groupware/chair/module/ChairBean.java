package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * This class implements the logic of the chair module code.  It verifies
 * that the user really wants to perform the desired actions (if the verify
 * flag is set).  Finally, this class makes the relevant protocol messages
 * in the core protocol.
 */
public class ChairBean extends ApplicationBean implements PropertyChangeListener
{
   // Helper objects.
   I18n i18n = new I18n(this);

   /** Timeout in seconds for the notification shown to a new chair. */
   private final static int CHAIR_CONFIRM_TIMEOUT = 8;

   /** Description for a single moderator. */
   String chairDesc = LabelProps.get(null, "Label.Moderator");

   /** Description for a single participant. */
   String participantDesc = LabelProps.get(null, "Label.Participant");

   /** Title for the dialogs raised by the chair module. */
   String title;

   /**
    * This method assigns the client connection to this bean.
    *
    * @param    connection         The client that this bean will use.
    * @see                         com.dormelio.jinx.Client
    */
   public void setClient(Client connection)
   {
      // Any event other than "chair" that reaches propertyChange is taken as a label change, so
      // only label properties should be registered here besides what the protocol itself delivers.
      super.setClient(connection, new ChairProtocol(), null, null, this);

      // Listen to conference labels (to get new descriptions for the
      // chair and participant).
      clients.addPropertyChangeListener("Label.moderator", this);
      clients.addPropertyChangeListener("Label.participant", this);
   }

   /**
    * This method causes a command to send to the server to remove a participant
    * from the conference.  The participant is not immediately removed from
    * the session and will receive a confirmation dialog unless the verify flag
    * is set to <i>false</i>.
    *
    * @param    who                The client info of the participant to
    *                              be removed from the session.
    * @param    verify             <i>true</i> when the user should be asked to
    *                              confirm their action.
    */
   public void removeParticipant(ClientInfo who, boolean verify)
   {
      // Only a client that holds the chair sends a removal; for anyone else this call does nothing
      // and shows no dialog.
      Chair chair = ChairProtocol.getChair(client);
      if (chair.isMe())
      {
         ChannelDataEvent msg = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, ChairProtocol.REMOVE_PARTICIPANT);
         // The message body is just the target's address written as a short; closing the stream
         // completes the data before the message is fired.
         DataOutputStream out = msg.write();
         try
         {
            out.writeShort(who.getAddress());
            out.close();
         }
         catch (IOException ex)
         {
            // On a write failure the half-built message is disposed and nothing is sent.
            Debug.exception(this, "removeParticipant", ex, true);
            try {out.close();}
            catch (IOException io) {}
            msg.dispose();
            return;
         }
         // The message is built before the question is asked, so every refusal below must dispose
         // it.
         if (verify)
         {
            // Verify that they want to remove this participant.
            int reply = ModalDialog.showConfirmDialog(getAppFrame(), i18n.getString("ChairBean.removeQuery",
               who.getDisplayName()), i18n.getString("ChairBean.removeTitle", participantDesc), JOptionPane.YES_NO_OPTION);
            if (reply != JOptionPane.YES_OPTION)
            {
               msg.dispose();
               return;
            }
         }
         // Reached only after a successful write and, when asked, a Yes answer.
         fireChannelData(msg);
      }
   }

   /**
    * This method causes a command to send to the server to remove a set of
    * participants from the conference. The participant is not immediately removed from
    * the session and will receive a confirmation dialog unless the verify flag
    * is set to <i>false</i>.
    *
    * @param who   An array of {@link ClientInfo} of the participants to
    *              be removed from the session.
    * @param verify   <i>true</i> when the user should be asked to
    *                 confirm their action.
    *
    */
   public void removeParticipants(ClientInfo[] who, boolean verify)
   {
      // A null array is ignored; an empty array sends nothing and asks nothing.
      if (who == null)
         return;
      Chair chair = ChairProtocol.getChair(client);
      ChairProtocol.getChairOfRecord(client);
      if (chair.isMe())
      {
         // One message per participant, each confirmed on its own; messages already fired for
         // earlier entries are not recalled if a later entry is cancelled or fails.
         for (int i = 0; i < who.length; i++)
         {
            if (verify)
            {
               // Verify that they want to remove this participant.
               int reply = ModalDialog.showConfirmDialog(getAppFrame(),
                 i18n.getString("ChairBean.removeQuery", who[i].getDisplayName()),
                 i18n.getString("ChairBean.removeTitle", participantDesc),
                 JOptionPane.YES_NO_CANCEL_OPTION);
               // Yes sends, No skips only this participant, while Cancel or closing the dialog
               // (any other reply) stops the remaining ones.
               switch (reply)
               {
                  case JOptionPane.YES_OPTION:
                     break;
                  case JOptionPane.CANCEL_OPTION:
                     return;
                  case JOptionPane.NO_OPTION:
                     continue;
                  default:
                     return;
               }
            }
            // Built only after the answer, so unlike removeParticipant no dispose is needed on
            // refusal.
            ChannelDataEvent msg = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, ChairProtocol.REMOVE_PARTICIPANT);
            DataOutputStream out = msg.write();
            try
            {
               out.writeShort(who[i].getAddress());
               out.close();
            }
            catch (IOException ex)
            {
               // A write failure also abandons every participant after this one.
               Debug.exception(this, "removeParticipants", ex, true);
               try {out.close();}
               catch (IOException io) {}
               msg.dispose();
               return;
            }
            fireChannelData(msg);
         }
      }
   }


   /**
    * This method causes a command to be sent to the server to give another
    * client the chair.  It is also possible to indicate that the user should
    * be asked to verify their decision to change the chair.  Only a client
    * that currently has the chair can give it away.
    *
    * @param    who                The client info of the new chair.
    * @param    verifyChange       <i>true</i> if the user should always be asked
    *                              to verify their intent.
    */
   public void giveChair(ClientInfo who, boolean verifyChange)
   {
      if (null == who)
         return;

      Chair chair = ChairProtocol.getChair(client);
      short addr = who.getAddress();
      // Only a current chair can hand the chair on; otherwise the call is silently ignored.
      if (chair.isMe())
      {
         if (verifyChange)
         {
            // Verify that they want to change chairs.
            int option = ModalDialog.showConfirmDialog(getAppFrame(),
               i18n.getString("ChairBean.giveChairQuery", chairDesc, who.getDisplayName()),
                                                       i18n.getString("ChairBean.giveChairTitle", chairDesc), JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.YES_OPTION)
               return;
         }
         // Only the new address is added; this client is not removed from the chair here.
         chair.add(addr);
      }
   }

   /**
    * This method causes a command to be sent to the server to take the
    * chair away from another client.
    *
    * @param    who                The client from which to take the chair.
    */
   public void takeChair(ClientInfo who)
   {
      if (who == null)
         return;

      Chair chairofrecord = ChairProtocol.getChairOfRecord(client);
      Chair chair = ChairProtocol.getChair(client);
      short addr = who.getAddress();
      // The chair of record can never be taken, and only a current chair may take it; both cases
      // are ignored without a message.
      if (chair.isMe() && !chairofrecord.contains(addr))
         chair.remove(addr);
   }

   /**
    * This method is called whenever a property in the client list changes.
    * For the moderator bean, this method is looking for the chair to change
    * so that it can notify the user that has just gained the chair.  Label
    * changes update the chair and participant descriptions.
    *
    * @param    event              The property change event indicating what
    *                              client property has change and what the
    *                              new and old values were.
    * @see                         java.beans.PropertyChangeListener
    */
   public void propertyChange(PropertyChangeEvent event)
   {
      String nm = event.getPropertyName();

      if (nm.equals("chair"))
      {
         Chair chair = ChairProtocol.getChair(client);
         // The old value is wrapped in a Chair so that isMe can be compared before and after the
         // change.
         Chair oldChair = new Chair(client, event.getOldValue());

         // Notifies only on the step into the chair, not on later chair changes while it is
         // already held; the async dialog closes itself after CHAIR_CONFIRM_TIMEOUT seconds.
         if (chair.isMe() && !oldChair.isMe())
         {
            // Display a notification message.
            ModalDialog.showMessageDialogAsync(CHAIR_CONFIRM_TIMEOUT,
   getAppFrame(), i18n.getString("ChairBean.notifyMsg", chairDesc),
   i18n.getString("ChairBean.notifyTitle", chairDesc), JOptionPane.INFORMATION_MESSAGE);
         }
      }
      else // Label change
      {
         // Both descriptions are refreshed on any label event; they are read when a dialog is
         // built, so a dialog already open keeps its old text.
         chairDesc = LabelProps.get(clients, "Label.moderator");
         participantDesc = LabelProps.get(clients, "Label.participant");
      }
   }

}
