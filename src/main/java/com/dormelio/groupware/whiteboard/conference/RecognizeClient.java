/*
 * Carries one client's address, client id and name. The sender sets them with bindID and writes
 * them, with the id converted from local to conference numbering. The receiver reads them in the
 * same order and registers the client with the ID processor. objectToStream dereferences address
 * and clientId, so bindID must be called first.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;

/**
 * Tells the other clients which whiteboard client id a (re)joining client's address has, and its
 * name; each receiving client binds them in its client ids.
 */
public class RecognizeClient
    extends AbstractCommContainer
{
    private Short address;
    private Short clientId;
    private String clientName;

    public RecognizeClient(WhiteboardContext context)
    {
        super(context, "RecognizeClient");
    }

    public void bindID(Short address, Short clientId, String clientName)
    {
        this.address = address;
        this.clientId = clientId;
        this.clientName = clientName;
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeShort(address.shortValue());
        // Converted with localToConference before writing. The reading side passes the value to
        // addClient without converting it.
        ostr.writeShort(context.getIDProcessor().localToConference(clientId.shortValue()));
        // A null name goes out as an empty string, so the receiver reads "" for it.
        ostr.writeUTF(clientName == null ? "" : clientName);
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        Short address = new Short(WBUtils.readShort(istr, "RecognizeClient reads address"));
        Short clientId = new Short(WBUtils.readShort(istr, "RecognizeClient reads clientId"));
        String name = WBUtils.readUTF(istr, "RecognizeClient reads name");
        context.getIDProcessor().addClient(address, clientId, name);
        // Nothing is handed back; the message's only effect is the addClient call.
        return null;
    }
}
