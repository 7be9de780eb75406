package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.DataModelData;
import com.dormelio.groupware.whiteboard.dataModel.DataUtilities;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;
import java.util.HashMap;
import java.util.LinkedList;

import java.io.IOException;

/**
 * A ClientSendsScreenSynch object is initiated by a new client and
 * describes what screens (and the related tools on those screens) a client
 * was in the middle of editing.  If the new client is going to join the server
 * in client-server communications (and not start anew a new conference) then
 * this client will prepare to store existing editable objects from the client's
 * conference.
 */
public class ClientSendsScreenSynch extends AbstractCommContainer {
    /** name to store this communications object in the CommState Data */
    static final String DATA_NAME = "clientSynch";

    /**
     * name to store the defined media list used by the mediaCache
     * into the CommState Data.
     */
    static final String MEDIA_LIST = "mediaList";

    Short clientId;

    long clientConferenceId;

    String clientName;

    LinkedList /* of Tool */clientServedScreens = null;

    LinkedList /* of ScreenTool */clientServedTools = null;

    public ClientSendsScreenSynch(final WhiteboardContext context) {
        super(context, "_ClientSendsScreenSynch");
    }

    /**
     * Must run before objectToStream, which writes clientId. Outside playback, the object is kept
     * in the CommState data under DATA_NAME.
     */
    public void setOnline(final Short clientId, final long clientConferenceId, final String clientName) {
        this.clientId = clientId;
        this.clientConferenceId = clientConferenceId;
        this.clientName = clientName;

        if (!context.isPlayback()) {
            context.getCommStateData().put(DATA_NAME, this);
        }
    }

    public LinkedList getClientServedScreens() {
        return clientServedScreens;
    }

    public LinkedList getClientServedTools() {
        return clientServedTools;
    }


    // The client formats the outgoing data stream for this object.
    public void objectToStream(final WBOutputStream ostr) throws Exception {
        // Codecs stay blocked for the whole write, until unblockCodecs at the end.
        context.getDataExporter().blockCodecs();
        try {
        super.objectToStream(ostr);
        // After the header come a short id, a long conference UID, a UTF name, the data model and
        // then the defined media. streamToObject reads them in this order.
        ostr.writeShort(clientId.shortValue());
        ostr.writeLong(clientConferenceId);
        ostr.writeUTF(clientName);

        // finally send clientEditables from the clientConference
        final DataModelData objectSet = new DataModelData(context, true, true, null, ClientIdentification.SERVER_ID_SHORT);
        objectSet.emitDataModel(ostr, true, true, true);

        // NOTE: consider whether we should export any "new" authorization records here?

        if (context.getController() != null) {
            context.getController().initializeViewedScreens();
        }

        // send the media defined in the mediaCache
        context.getMediaCache().emitDefinedMedia(ostr);

        } finally {
        context.getDataExporter().unblockCodecs();
        }
    }


    /**
     * Registers the sender, tells the others about it and answers with a ServerSendsScreenSynch.
     * Always returns null.
     */
    public RegisteredTemplate streamToObject(final WBInputStream istr) throws Exception {
        boolean clientRejoins = true;

        try {
            context.getDataExporter().blockCodecs();
            super.streamToObject(istr);

            // The sender's address comes from the envelope, not the payload.
            final Short clientAddress = new Short(istr.getCde().getSourceAddress());
            Short clientId = new Short(WBUtils.readShort(istr, "ClientSendsScreenSynch reads clientId"));
            final long clientConferenceId = WBUtils.readLong(istr, "ClientSendsScreenSynch reads previous clientConferenceId");
            final String clientName = WBUtils.readUTF(istr, "ClientSendsScreenSynch reads clientName");

            // Data from other clients should not be lost just because
            // this client rejoined... a client needs to understand answers to
            // questions
            /*
            1) clientAddress, does this clientId exist.
            2) What has changed/added to the data model
            3) What tools and media does the client have cached
            */
            // 1)
            if (context.getConferenceUID() != clientConferenceId) {
                // With a different conference UID, a null id makes addClient hand out a fresh id.
                // The client's objects and media are then discarded.
                clientId = null;
                clientRejoins = false;
            }
            // Must come before the getClientId lookups below, which depend on the new pairing.
            context.getIDProcessor().addClient(clientAddress, clientId, clientName);
            // Whenever a client reconnects, tell the other clients so they
            // can reset their value for the paired clientAddress
            {
                // The others learn the new pairing, while the joining client alone receives the
                // full table.
                final RecognizeClient recognize = new RecognizeClient(context);
                recognize.bindID(clientAddress, context.getIDProcessor().getClientId(clientAddress), clientName);
                context.getDataProcessor().sendDirective((byte) 5, recognize,
                                                         context.participantsExcept(clientAddress.shortValue()));
            }

            context.getIDProcessor().sendParticipantData(new short[]{clientAddress.shortValue()});

            // 2)
            final DataModelData clientObjects = new DataModelData(context, istr);
            // The data model is read even when it is discarded, so the stream is positioned at the
            // media list.
            if (!clientRejoins) {
                clientObjects.clear();
            }

            // the previous clientId of this client is no longer an active viewer
            context.getDataExporter().removeViewer(context.getIDProcessor().getClientId(clientAddress));
            clientId = context.getIDProcessor().getClientId(clientAddress);

            // 3)
            final HashMap clientMedia = context.getMediaCache().readDefinedMedia(istr);

            if (!clientRejoins) {
                clientMedia.clear();
            }

            final ServerSendsScreenSynch serverSendsSynch = new ServerSendsScreenSynch(context, clientMedia);
            serverSendsSynch.noteClientServedScreens(clientObjects, clientAddress, clientId);

            // NOTE: consider whether we should export any "new" authorization records here?

            // send the synchronization message parts back to the client
            context.getDataProcessor().sendDirective((byte) 5, serverSendsSynch, clientAddress.shortValue());

        } catch (final IOException ioe) {
            // Only IOException is caught here; codecs are unblocked after it too.
            Debug.exception(this, "streamToObject", ioe, true);
        } finally {
            context.getDataExporter().unblockCodecs();
        }
        return null; // serves no purpose here
    }

    public String streamToString(final WBInputStream istr) {
        // Reads the same header as streamToObject. Errors are appended to the text rather than
        // thrown.
        final StringBuffer buf = new StringBuffer(super.streamToString(istr));
        try {
            final Short clientId = new Short(WBUtils.readShort(istr, "ClientSendsScreenSynch reads clientId"));
            final long clientConferenceId = WBUtils.readLong(istr, "ClientSendsScreenSynch reads previous clientConferenceId");
            final String clientName = WBUtils.readUTF(istr, "ClientSendsScreenSynch reads clientName");

            buf.append(", clientId=" + clientId);
            buf.append(", clientConferenceId=" + clientConferenceId);
            buf.append(", clientName='" + clientName + "'");


            final LinkedList clientServedScreensUID = DataUtilities.readObjectUIDs(istr);
            buf.append("\n clientServedScreensUID " + DataUtilities.objectIDsToString(context, clientServedScreensUID));

            final LinkedList clientServedToolsUID = DataUtilities.readObjectUIDs(istr);
            buf.append("\n clientServedToolsUID " + DataUtilities.objectIDsToString(context, clientServedToolsUID));

            // True when the UIDs differ, which is reported as a fresh join.
            final boolean joinsFresh = (context.getConferenceUID() != clientConferenceId);

            if (joinsFresh) {
                buf.append("\n   CLIENT JOINS FRESH CONFERENCE\n");
            } else {
                buf.append("\n   CLIENT REJOINS CONFERENCE\n");
            }

            ParticipantData.receiveDeletionsString(istr, buf);
            context.getDataExporter().receiveViewedScreensString(istr, buf);

        } catch (final Exception e) {
            Debug.exception(this, "streamToString", e, true);
            buf.append("\n  Exception: " + e.getMessage());
        }
        return buf.toString();
    }
}
