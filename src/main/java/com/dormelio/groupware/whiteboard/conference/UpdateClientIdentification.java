/*
 * Carries a table of client ids with their addresses and names. The sending constructor copies
 * both maps, so later changes to the caller's maps do not alter what is written. objectToStream
 * writes a count and then, per address entry, the id in conference numbering, the address and the
 * name. streamToObject reads that layout into fresh maps and passes both to
 * updateClientIdentification at once.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends the table of whiteboard client ids (id, address, name); the receiving client takes it as
 * its own, learning its own id from its address.
 */
public class UpdateClientIdentification
    extends AbstractCommContainer
{
    /**
     * Keyed by client id. nameByClient uses the same keys, but only ids present here are written.
     */
    private HashMap addressByClient = new HashMap();
    private HashMap nameByClient = new HashMap();

    public UpdateClientIdentification(WhiteboardContext context)
    {
        super(context, "UpdateClientIdentification");
    }

    public UpdateClientIdentification(WhiteboardContext context, HashMap addressByClient, HashMap nameByClient)
    {
        this(context);
        this.addressByClient = new HashMap(addressByClient);
        this.nameByClient = new HashMap(nameByClient);
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        // The count is written as a short, so it reads back as written only up to 32767 entries.
        ostr.writeShort(addressByClient.size());
        for (Iterator i = addressByClient.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            String name = (String)nameByClient.get(entry.getKey());
            ostr.writeShort(context.getIDProcessor().localToConference(((Short)entry.getKey()).shortValue()));
            ostr.writeShort(((Short)entry.getValue()).shortValue());
            // An id with no name is sent with an empty string, so the receiver stores "" rather
            // than null.
            ostr.writeUTF(name == null ? "" : name);
        }
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        HashMap addresses = new HashMap();
        HashMap names = new HashMap();
        // Each entry is read as id, address, name, the order objectToStream writes them.
        int count = WBUtils.readShort(istr, "UpdateClientIdentification reads count");
        for (int i = 0; i < count; i++)
        {
            Short clientId = new Short(WBUtils.readShort(istr, "UpdateClientIdentification reads clientId"));
            addresses.put(clientId, new Short(WBUtils.readShort(istr, "UpdateClientIdentification reads address")));
            names.put(clientId, WBUtils.readUTF(istr, "UpdateClientIdentification reads name"));
        }
        context.getIDProcessor().updateClientIdentification(addresses, names);
        return null;
    }
}
