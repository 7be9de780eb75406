package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.DataModel;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the whiteboard's changes to the session and keeps which screens each participant views.
 * While online and no operation holds the codecs blocked, the shared (non-private) screens and
 * tools are compared with what was last sent; new or changed nodes and deleted ones go out in a
 * {@link Changes} command. A client sends to the server; the server applies what it gets and,
 * finding its model changed, sends it to every client, so the server's model is the conference.
 */
public class DataExporter
{
    private static final byte NODE = 1;
    private static final byte GONE = 2;
    private static final byte VIEWED = 3;

    private WhiteboardContext context;
    private int blocked = 0;
    private ViewedScreens viewedScreens;
    /** What the others hold: object id to the record last sent or received for it. */
    private HashMap sent = new HashMap();
    private Timer timer = null;
    /** The screen the others were last told the local client views. */
    private Long lastViewed = null;

    public DataExporter(WhiteboardContext context)
    {
        this.context = context;
        viewedScreens = new ViewedScreens(context);
    }

    public synchronized void blockCodecs() { blocked++; }
    public synchronized void unblockCodecs() { if (blocked > 0) blocked--; }

    /** A screen group joined the conference: the comparison starts. */
    public synchronized void addToConference(WBNode node)
    {
        if (timer != null)
            return;
        timer = new Timer("WhiteboardExporter", true);
        final Runnable export = new Runnable() { public void run() { exportChanges(); } };
        // a client's model is changed on the event thread, so it is compared there
        timer.schedule(new TimerTask() {
            public void run() {
                if (context.getController() != null)
                    javax.swing.SwingUtilities.invokeLater(export);
                else
                    export.run();
            }
        }, 200, 200);
    }

    public void removeFromConference(WBNode node) { }

    /** The local client moves from one screen to another: the others learn which screen it views. */
    public void goneToScreen(Long fromUID, Long toUID)
    {
        if (toUID == null || toUID.equals(lastViewed) || !context.isOnline() || context.getDataProcessor() == null)
            return;
        lastViewed = toUID;
        context.getDataProcessor().sendDirective((byte)5, new Changes(context, VIEWED, toUID));
    }

    /** The local canvas shows a screen (or no longer does). */
    public void addViewedScreen(Long screenUID) { viewedScreens.addViewedScreen(screenUID, context.getIDProcessor().getMyId()); }
    public void removeViewedScreen(Long screenUID) { viewedScreens.removeViewedScreen(screenUID, context.getIDProcessor().getMyId()); }
    public ViewedScreens getViewedScreens() { return viewedScreens; }
    public void receiveData(ChannelDataEvent cde) { }
    public java.util.List getClientsScreens(Short clientId) { return viewedScreens.getScreensForClient(clientId); }
    public void removeViewer(Short clientId) { if (clientId != null) viewedScreens.removeViewer(clientId); }

    /** A participant left: it views no screen any more. */
    public void offLineParticipant(Short address)
    {
        Short client = context.getIDProcessor().getClientId(address);
        removeViewer(client);
        if (client != null && context.isOnline() && !context.isClient())
            context.getDataProcessor().sendDirective((byte)5, new Changes(context, client, null));
    }

    public void setChannelSpeed(com.dormelio.jinx.ConnectionEvent event) { }

    public void receiveViewedScreensString(WBInputStream istr, StringBuffer buf)
    {
        buf.append(" viewed screens: ").append(viewedScreens.getUniqueScreenCount());
    }

    /** The shared nodes, each after its parent. */
    List sharedNodes()
    {
        ArrayList list = new ArrayList();
        DataModel model = context.getDataModel();
        for (Iterator i = model.getRoot().iterateScreens(); i.hasNext(); )
        {
            WBNode root = (WBNode)i.next();
            if (root != model.getPrivateScreens())
                addNodes(root, list);
        }
        return list;
    }

    private void addNodes(WBNode node, List list)
    {
        if (node.getObjectID() == null || node.isDeleted())
            return;
        list.add(node);
        for (Iterator i = node.iterateScreens(); i.hasNext(); )
            addNodes((WBNode)i.next(), list);
        for (Iterator i = node.iterateTools(); i.hasNext(); )
            addNodes((WBNode)i.next(), list);
    }

    /** Node, parent, place, class and the node's own stream. */
    byte[] record(WBNode node) throws Exception
    {
        WBNode parent = node.getParent();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        WBOutputStream bodyStream = new WBOutputStream(body, context, null);
        node.objectToStream(bodyStream);
        bodyStream.close();
        return record(node.getObjectID(), parent == null || parent == context.getDataModel().getRoot() ? null : parent.getObjectID(),
            Math.max(node.getIndex(), 0), node.getClass().getName(), body.toByteArray());
    }

    private byte[] record(Long id, Long parentId, int index, String className, byte[] body) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WBOutputStream ostr = new WBOutputStream(bytes, context, null);
        ostr.writeByte(NODE);
        ObjectUID.objectUIDToStream(id, ostr);
        ObjectUID.objectUIDToStream(parentId, ostr);
        ostr.writeShort(index);
        ostr.writeUTF(className);
        ostr.writeInt(body.length);
        ostr.write(body);
        ostr.close();
        return bytes.toByteArray();
    }

    /** Sends what changed since the last call. */
    void exportChanges()
    {
        if (!context.isOnline() || blocked > 0 || context.getDataProcessor() == null)
            return;
        Changes changes = new Changes(context);
        try
        {
            synchronized (context.getDataModel())
            {
                HashSet present = new HashSet();
                for (Iterator i = sharedNodes().iterator(); i.hasNext(); )
                {
                    WBNode node = (WBNode)i.next();
                    present.add(node.getObjectID());
                    byte[] rec = record(node);
                    if (!Arrays.equals(rec, (byte[])sent.get(node.getObjectID())))
                    {
                        sent.put(node.getObjectID(), rec);
                        changes.records.add(rec);
                    }
                }
                for (Iterator i = sent.keySet().iterator(); i.hasNext(); )
                {
                    Long id = (Long)i.next();
                    if (!present.contains(id))
                    {
                        i.remove();
                        changes.records.add(goneRecord(id));
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "exportChanges", t, true);
        }
        if (!changes.records.isEmpty())
            context.getDataProcessor().sendDirective((byte)5, changes);
    }

    private byte[] goneRecord(Long id) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WBOutputStream ostr = new WBOutputStream(bytes, context, null);
        ostr.writeByte(GONE);
        ObjectUID.objectUIDToStream(id, ostr);
        ostr.close();
        return bytes.toByteArray();
    }

    /** Writes every shared node (the server's answer to a joining client). */
    void writeModel(WBOutputStream ostr) throws Exception
    {
        synchronized (context.getDataModel())
        {
            List nodes = sharedNodes();
            ostr.writeShort(nodes.size());
            for (Iterator i = nodes.iterator(); i.hasNext(); )
                ostr.write(record((WBNode)i.next()));
        }
    }

    /** Applies records: nodes are made, changed, moved or deleted. */
    void readRecords(WBInputStream istr, int count) throws Exception
    {
        DataModel model = context.getDataModel();
        for (int n = 0; n < count; n++)
        {
            byte kind = istr.readByte();
            if (kind == VIEWED)
            {
                Short client = context.getIDProcessor().getClientId(istr.getAddress());
                if (context.isClient())
                    client = new Short(istr.readShort());
                Long screen = ObjectUID.objectUIDFromStream(istr);
                if (client == null || context.getIDProcessor().isLocalClient(client))
                    continue;
                viewedScreens.removeViewer(client);
                if (screen != null)
                    viewedScreens.addViewedScreen(screen, client);
                if (!context.isClient())
                    context.getDataProcessor().sendDirective((byte)5, new Changes(context, client, screen));
                continue;
            }
            Long id = ObjectUID.objectUIDFromStream(istr);
            WBNode node = (WBNode)context.getObjectManager().getObjectFromMap(id);
            if (kind == GONE)
            {
                if (node != null)
                    node.delete();
                if (context.isClient())
                    sent.remove(id);
                continue;
            }
            Long parentId = ObjectUID.objectUIDFromStream(istr);
            int index = istr.readShort();
            String className = istr.readUTF();
            byte[] body = new byte[istr.readInt()];
            istr.readFully(body);
            boolean fresh = node == null;
            // the server's echo of what this client last sent holds nothing new: a change made since stays
            if (context.isClient() && !fresh && Arrays.equals(record(id, parentId, index, className, body), (byte[])sent.get(id)))
                continue;
            if (fresh)
            {
                node = (WBNode)Class.forName(className).getConstructor(new Class[] {WhiteboardContext.class})
                    .newInstance(new Object[] {context});
                node.setTemplate(context);
                node.setOriginator(new Short(ObjectUID.decodeClientId(id)));
                context.getObjectManager().setObjectInMap(node, id, true);
            }
            WBInputStream bodyStream = new WBInputStream(new ByteArrayInputStream(body), context, istr.getAddress());
            bodyStream.readShort();
            node.streamToObject(bodyStream);
            WBNode parent = parentId == null ? null : (WBNode)context.getObjectManager().getObjectFromMap(parentId);
            if (parentId == null && fresh && node instanceof ScreenRoot)
            {
                model.setPublicRootACLs((ScreenRoot)node);
                if (ObjectUID.decodeClientId(id) == ClientIdentification.SERVER_ID_SHORT)
                    ((ScreenRoot)node).setDeletable(false);
                model.addScreenGroup((ScreenRoot)node);
            }
            else if (parent != null && (node.getParent() != parent || node.getIndex() != index))
            {
                if (fresh && node instanceof ScreenModel)
                    model.setPublicScreenACLs((ScreenModel)node);
                if (node.getParent() != null)
                    node.getParent().remove(node);
                parent.insert(node, index);
            }
            if (node instanceof ScreenModel)
                ((ScreenModel)node).fireScreenChange(node);
            else if (node.getScreenParent() != null)
                node.getScreenParent().fireScreenChange(node);
            // a client holds what the server holds; the server passes it on
            if (context.isClient())
                sent.put(id, record(node));
        }
        if (context.getController() != null)
            context.fireCanvasChangeListeners();
    }

    /**
     * The changes of one whiteboard: records of nodes made or changed, deleted, or of the screen a
     * participant views.
     */
    public static class Changes
        extends AbstractCommContainer
    {
        ArrayList records = new ArrayList();

        public Changes(WhiteboardContext context)
        {
            super(context, "_DataExporterChanges");
        }

        /** The screen the local client (or, from the server, the given client) now views. */
        Changes(WhiteboardContext context, byte kind, Long screenUID)
        {
            this(context, context.getIDProcessor().getMyId(), screenUID);
        }

        Changes(WhiteboardContext context, Short client, Long screenUID)
        {
            this(context);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                WBOutputStream ostr = new WBOutputStream(bytes, context, null);
                ostr.writeByte(VIEWED);
                if (!context.isClient())
                    ostr.writeShort(context.getIDProcessor().localToConference(client.shortValue()));
                ObjectUID.objectUIDToStream(screenUID, ostr);
                ostr.close();
                records.add(bytes.toByteArray());
            }
            catch (java.io.IOException e)
            {
                Debug.exception(this, "Changes", e, true);
            }
        }

        public void objectToStream(WBOutputStream ostr) throws Exception
        {
            super.objectToStream(ostr);
            ostr.writeShort(records.size());
            for (Iterator i = records.iterator(); i.hasNext(); )
                ostr.write((byte[])i.next());
        }

        public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
        {
            context.getDataExporter().readRecords(istr, istr.readShort());
            return null;
        }
    }
}
