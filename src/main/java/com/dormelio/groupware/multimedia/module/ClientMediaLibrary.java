package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.AbstractLoader;
import com.dormelio.groupware.multimedia.LoaderListener;
import com.dormelio.groupware.multimedia.MediaLibrary;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaProtocol;
import com.dormelio.groupware.multimedia.StreamCache;
import com.dormelio.groupware.multimedia.StreamEvent;
import com.dormelio.groupware.multimedia.URLLoader;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * A member's media library. The server (address 0) keeps the library of the session: a member
 * uploads its own files to it (LIB_PUSH, then LIB_DATA), asks it to load a URL (LIB_LOAD) or to
 * drop an item (LIB_DELETE), and takes from it the items and their data, the deletions, the
 * status of the items and the errors of its loads.
 */
public class ClientMediaLibrary extends MediaLibrary
{
    private I18n i18n = new I18n(this);

    /** The component errors are shown over. */
    private Component parent;

    /** Whether the server serves this library (the channel is up). */
    private boolean proxy = false;

    /** The ID of the item playing here, or NULL_ID. */
    private int playing = MultimediaProtocol.NULL_ID;

    /**
     * The upload of one of the member's own files: once the file is open it goes into the
     * library and is pushed to the server, then its data follows.
     */
    class Upload implements LoaderListener
    {
        private File file;
        private BigInteger auth;
        private MediaLibraryEntry entry;

        Upload(File f, BigInteger auth)
        {
            file = f;
            this.auth = auth;
        }

        public boolean startingLoad(AbstractLoader loader)
        {
            entry = new MediaLibraryEntry(loader.getID(), loader.getLength(), auth,
                file.getName(), Platform.getMimeType(file));
            try
            {
                entry.setCache(new StreamCache(loader.getLength()));
                ChannelDataEvent e = serverMsg(MultimediaProtocol.LIB_PUSH);
                DataOutputStream ostr = e.write();
                entry.encodeStatus(ostr, getConnection().getAddress());
                ostr.close();
                insert(entry.getID(), entry);
                channel.onChannelData(e);
            }
            catch (IOException ex)
            {
                loader.reportError("AbstractLoader.readError", ex.toString());
                return false;
            }
            return true;
        }

        public void streamingData(StreamEvent e)
        {
            ChannelDataEvent d = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
                MultimediaProtocol.LIB_DATA, e.getBuffer());
            try
            {
                DataOutputStream hdr = d.getBuffer().addHeader();
                hdr.writeInt(entry.getID());
                hdr.close();
                channel.onChannelData(d);
            }
            catch (IOException ex)
            {
                Debug.exception(this, "streamingData", ex, true);
                d.dispose();
            }
            entry.getCache().streamingData(e);
        }
    }

    public ClientMediaLibrary(Channel chnl, Component parent)
    {
        super(chnl);
        this.parent = parent;
    }

    /**
     * Asks the server to load the media at the URL into the library.
     */
    public void add(URL url)
    {
        ChannelDataEvent e = serverMsg(MultimediaProtocol.LIB_LOAD);
        try
        {
            DataOutputStream ostr = e.write();
            ostr.writeUTF(url.toExternalForm());
            ostr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "add", ex, true);
            e.dispose();
            return;
        }
        channel.onChannelData(e);
    }

    /**
     * Uploads one of the member's own files under the media ID the server assigned it.
     */
    public void add(File f, int id, BigInteger auth) throws IOException
    {
        new URLLoader(id, getConnection().getMessageLock(), f.toURI().toURL(),
            new Upload(f, auth), parent).start();
    }

    /**
     * Asks the server to drop an item; it goes from the library when the server says so.
     */
    public void remove(int id)
    {
        ChannelDataEvent e = serverMsg(MultimediaProtocol.LIB_DELETE);
        try
        {
            DataOutputStream ostr = e.write();
            ostr.writeInt(id);
            ostr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "remove", ex, true);
            e.dispose();
            return;
        }
        channel.onChannelData(e);
    }

    /**
     * An item starts playing here: if its data is not all here yet, the server is asked to
     * hurry it.
     */
    public void startHook(int id)
    {
        playing = id;
        MediaLibraryEntry ent = get(id);
        if (ent == null || ent.isComplete())
            return;
        ChannelDataEvent e = serverMsg(MultimediaProtocol.LIB_URGENT);
        try
        {
            DataOutputStream ostr = e.write();
            ostr.writeInt(id);
            ostr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "startHook", ex, true);
            e.dispose();
            return;
        }
        channel.onChannelData(e);
    }

    /**
     * The item stops playing here.
     */
    public void stopPlaying(int id)
    {
        if (playing == id)
            playing = MultimediaProtocol.NULL_ID;
    }

    /**
     * Whether the item is the one playing here.
     */
    public boolean isPlaying(int id)
    {
        return id != MultimediaProtocol.NULL_ID && id == playing;
    }

    /**
     * The server serves the library: it is told which items this member has, and how much of
     * each, so that it sends the rest.
     */
    public void addProxy(short addr)
    {
        if (addr != JinxAddress.SERVER_ADDRESS)
            throw new IllegalArgumentException("Only the server may be a client proxy.");
        proxy = true;
        ChannelDataEvent e = serverMsg(MultimediaProtocol.LIB_SYNC);
        try
        {
            DataOutputStream ostr = e.write();
            for (Iterator i = iterator(); i.hasNext();)
                ((MediaLibraryEntry) i.next()).encodeStatus(ostr, getConnection().getAddress());
            ostr.writeInt(MultimediaProtocol.NULL_ID);
            ostr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "addProxy", ex, true);
            e.dispose();
            return;
        }
        channel.onChannelData(e);
    }

    public void removeProxy(short addr)
    {
        if (addr == JinxAddress.SERVER_ADDRESS)
            proxy = false;
    }

    /**
     * Takes the server's library messages.
     */
    public void onChannelData(ChannelDataEvent event)
    {
        if (!proxy)
            return;
        try
        {
            DataInputStream istr = event.read();
            int id;
            MediaLibraryEntry ent;

            switch (event.getCommand())
            {
                case MultimediaProtocol.LIB_PUSH: // id, name, type, len, posn, auth
                {
                    id = istr.readInt();
                    String name = istr.readUTF();
                    String type = istr.readUTF();
                    long len = istr.readLong();
                    // an item known already goes on where its data stands
                    if (get(id) == null)
                    {
                        ent = new MediaLibraryEntry(id, len, null, name, type);
                        ent.setCache(new StreamCache(len));
                        insert(id, ent);
                    }
                    break;
                }
                case MultimediaProtocol.LIB_DATA: // id, data
                {
                    ProtocolBuffer buf = event.getBuffer();
                    istr.close();
                    istr = buf.readHeader(4);
                    id = istr.readInt();
                    ent = get(id);
                    if (ent != null)
                        ent.getCache().streamingData(
                            StreamEvent.getInstance(this, id, (ProtocolBuffer) buf.clone()));
                    break;
                }
                case MultimediaProtocol.LIB_DELETE: // id
                    ent = delete(istr.readInt());
                    if (ent != null)
                        ent.dispose();
                    break;
                case MultimediaProtocol.LIB_STATUS: // (id, percent, counts)*
                    for (id = istr.readInt(); id > MultimediaProtocol.NULL_ID; id = istr.readInt())
                    {
                        ent = get(id);
                        if (ent != null)
                            ent.decodeStatus(istr);
                        else
                            istr.skipBytes(1 + 2 * MultimediaProtocol.STATUS_PCT.length);
                    }
                    break;
                case MultimediaProtocol.LIB_ERROR: // msg, ctx, details
                {
                    String msg = istr.readUTF();
                    String ctx = istr.readUTF();
                    String details = istr.readUTF();
                    ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, parent,
                        i18n.getString(msg, ctx, details),
                        i18n.getString("AbstractLoader.errorTitle"),
                        JOptionPane.ERROR_MESSAGE);
                    break;
                }
                default:
                    break;
            }
            istr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "onChannelData", ex, true);
        }
    }

    /**
     * Drops every item and its data.
     */
    public void dispose()
    {
        for (Iterator i = iterator(); i.hasNext();)
        {
            MediaLibraryEntry ent = (MediaLibraryEntry) i.next();
            delete(ent.getID());
            ent.dispose();
        }
    }

    private ChannelDataEvent serverMsg(byte cmd)
    {
        return ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, cmd);
    }
}
