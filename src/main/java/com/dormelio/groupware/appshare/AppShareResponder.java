package com.dormelio.groupware.appshare;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

/**
 * This is a slave responder. Its job is to field protocol messages on
 * behalf of the client and reply immediately with appropriate responses.
 */
public final class AppShareResponder
    implements  ProtocolResponder,
                ChannelDataListener,
                AppShareMessageHandler
{
    /**
     * con stays null while not joined. leave() checks it.
     */
    private Connection   con     = null;
    private ClientList   clients = null;
    private Channel      chnl    = null;

    /**
     * Tracks the receive window. handleStart and handleWindowChange set its size.
     */
    private ProtocolWindow recvWindow = new ProtocolWindow();

    // receive mode status.
    private boolean    online   = false;
    /**
     * While true, screen data is dropped until the matching FlushAck arrives.
     */
    private boolean    flushing = false;
    /**
     * The decoder and its tile exist only between a Start and a Stop. handleScreenData ignores
     * data while either is null.
     */
    private AppShareTileDecoder decoder= null;
    private AppShareTile decoderTile   = null;

    /**
     * Construct.
     */
    public AppShareResponder()
    {
        super();
    }

    /**
     * Join the channel for the given connection.
     *
     * @param connection providing the channel
     * @param channel to join
     */
    public void join(Connection connection, String channel)
    {
        this.con = connection;
        this.clients = this.con.getClientList();

        try{
            // The channel argument is not used. The protocol channel name and priority are always
            // acquired.
            this.chnl = this.con.acquireChannel(
                AppShareProtocol.CHANNEL, AppShareProtocol.PRIORITY, null, this);
            this.chnl.setProtocol(new AppShareProtocol());
        }
        catch ( JinxChannelException ex ){
            // On failure con and clients are cleared, so a later leave() does nothing.
            Debug.exception(this, "join", ex, true);
            this.con = null;
            this.clients = null;
        }
    }

    /**
     * Leave the channel for the current connection.
     * <p>
     * A no-op if this responder is not joined to a connection's channel.
     *
     * @param channel to leave
     */
    public void leave(String channel)
    {
        // The channel argument is ignored. Only the currently joined channel is released.
        if ( this.con == null ) return;

        this.con.releaseChannel(this.chnl);
        this.chnl = null;  this.clients = null;
        this.con = null;
    }

    /**
     * Channel data handler: builds the message, records it in the receive
     * window and dispatches it to the matching handler.
     *
     * @param e is the event received
     */
    public void onChannelData(ChannelDataEvent e)
    {
        AppShareMessage msg = AppShareMessage.construct(e, this);

        // Every message passes through the receive window before dispatch, including ones the
        // handler then ignores.
        this.recvWindow.receive(msg);

        // dispatch the message accordingly.
        msg.dispatch();
    }

    //=========================================================================
    // message handlers
    //=========================================================================

    /**
     * Handle reception of message. accepts the inbound window size from the
     * host and returns an acknowledgement.
     *
     * @param msg representing the received data.
     */
    public void handleStart(AppShareMessage.Start msg)
    {
        // Only a Start from sender 0 is accepted. Starts from anyone else are dropped without
        // reply.
        if ( msg.getSender() != JinxAddress.SERVER_ADDRESS ) return;

        // The window is reset to the new size before the acknowledgement goes out.
        this.recvWindow.reset(msg.getWindowSize());

        // The acknowledgement echoes the cache size and window size from the Start.
        AppShareMessage reply = new AppShareMessage.StartAck(
            msg.getCacheSize(), msg.getWindowSize());
        reply.send(msg.getSender(), this);

        // now receiving screen data.
        this.online   = true;
        // A new Start also ends any pending flush.
        this.flushing = false;

        // construct required objects to handle screen sharing.
        this.decoder = new AppShareTileDecoder(
            -1, msg.getCacheSize(), msg.getBaseColour());
        // A single scratch tile is reused for every tile decoded.
        this.decoderTile = new AppShareTile(0, 0, new int[256]);
    }

    /**
     * Handle reception of message. the slave answers a start acknowledgement
     * by sending a stop.
     *
     * @param msg representing the received data.
     */
    public void handleStartAck(AppShareMessage.StartAck msg)
    {
        // Stop is sent to sender 0, whoever sent the acknowledgement.
        AppShareMessage stop = new AppShareMessage.Stop();
        stop.send(JinxAddress.SERVER_ADDRESS, this);
    }

    /**
     * Handle reception of message. goes offline and discards decoder state.
     *
     * @param msg representing the received data.
     */
    public void handleStop(AppShareMessage.Stop msg)
    {
        // redraw nowt until open again.
        this.online = false;
        // The flag is cleared so a later Start begins without a pending flush.
        this.flushing = false;

        // clear up any decoder data associated.
        this.decoderTile = null;
        if ( this.decoder != null ){
            // History is purged before the decoder is dropped, and only when one exists.
            this.decoder.purgeHistory();  this.decoder = null;
        }
    }

    /**
     * Handle reception of message. replies with a flush acknowledgement.
     *
     * @param msg representing the received data.
     */
    public void handleFlush(AppShareMessage.Flush msg)
    {
        // Replied to whoever sent the flush.
        AppShareMessage reply = new AppShareMessage.FlushAck();
        reply.send(msg.getSender(), this);
    }

    /**
     * Handle reception of message. ends a pending flush and purges the
     * decoder history.
     *
     * @param msg representing the received data.
     */
    public void handleFlushAck(AppShareMessage.FlushAck msg)
    {
        // An acknowledgement with no flush pending is ignored.
        if ( ! this.flushing ) return;

        if (this.decoder != null) this.decoder.purgeHistory();
        this.flushing = false;
    }

    /**
     * Handle reception of message. decodes the tile data; on a decode error
     * a flush is requested from the host.
     *
     * @param msg representing the received data.
     */
    public void handleScreenData(AppShareMessage.ScreenData msg)
    {
        if (    (!this.online) ||
                this.flushing  ){
            return;
        }

        // A null payload, or a missing decoder or tile, drops the message without a flush.
        byte[] data = msg.getTileData();   if (data == null)         return;
        if ( this.decoder     == null )    return;
        if ( this.decoderTile == null )    return;

        // decode the tile data. we flush if we must.
        try{
            int start = 0;
            for ( ;; ){
                // Tile definitions are decoded one after another from start to the end of the
                // buffer. A return of zero or less ends the loop.
                int nBytes = this.decoder.decodeTileDefn(data, start, data.length, null, this.decoderTile);
                if ( nBytes <= 0 ) break;
                start += nBytes;
            }
        }
        catch ( Throwable t ){
            // tell the host then stop messing w msgs.
            AppShareMessage msg1 = new AppShareMessage.Flush();
            msg1.send(JinxAddress.SERVER_ADDRESS, this);
            // From here on, screen data is dropped until a FlushAck arrives.
            this.flushing = true;
        }
    }

    /**
     * Handle a control grant: a grant for the current user is released
     * immediately.
     *
     * @param msg representing the received data.
     */
    public void handleControl(AppShareMessage.Control msg)
    {

        // control grant for me: release it immediately.
        if ( msg.getUser() == this.con.getAddress() ) {
            AppShareMessage msg1 = new AppShareMessage.Release();
            msg1.send(msg.getSender(), this);

            // Sender 0 always receives a Release: either as the grantor, or as a second copy.
            if ( msg.getSender() != JinxAddress.SERVER_ADDRESS ) {
                msg1.send(JinxAddress.SERVER_ADDRESS, this);
            }
        }
    }

    /**
     * Handle reception of message. processes the inbound window size change
     * from the host and returns an acknowledgement.
     *
     * @param msg representing the received data.
     */
    public void handleWindowChange(AppShareMessage.WindowChange msg)
    {
        // Only window changes from sender 0 are honoured.
        if ( msg.getSender() != JinxAddress.SERVER_ADDRESS ) return;

        int windowSize = msg.getWindowSize();
        // The window is resynced before the acknowledgement is sent.
        this.recvWindow.sync(msg.getSender(), this, windowSize);

        // The acknowledgement names the command it answers and the size now in use.
        AppShareMessage reply = new AppShareMessage.ChangeAck(
            msg.getCommand(), windowSize);
        reply.send(msg.getSender(), this);
    }

    /**
     * Handle reception of message. sends the cache size back to the host.
     *
     * @param msg representing the received data.
     */
    public void handleCacheChange(AppShareMessage.CacheChange msg)
    {
        // The received cache size is sent back unchanged to sender 0, whichever client sent the
        // change.
        AppShareMessage reply = new AppShareMessage.CacheChange(msg.getCacheSize());
        reply.send(JinxAddress.SERVER_ADDRESS, this);
    }

    //=========================================================================
    // message posting.
    //=========================================================================

    /**
     * Post an outgoing message on the a/s channel, provided the channel
     * is up.
     *
     * @param msg of type <code>ChannelDataEvent</code> to be sent.
     */
    public void sendMessage(ChannelDataEvent msg)
    {
        // The message is dropped silently when not joined or when the channel is down.
        if (    this.chnl != null && this.chnl.isUp() ){
            this.chnl.onChannelData(msg);
        }
    }

    //=========================================================================
    // message handlers: noop implementations in slave implementation.
    //=========================================================================

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleFront(AppShareMessage.Front msg)                   {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleRefresh(AppShareMessage.Refresh msg)               {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleAOIMove(AppShareMessage.AOIMove msg)               {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleAOIRemove(AppShareMessage.AOIRemove msg)           {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleAOIAdd(AppShareMessage.AOIAdd msg)                 {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleScreenDataAck(AppShareMessage.ScreenDataAck msg)   {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleCursor(AppShareMessage.Cursor msg)                 {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleRelease(AppShareMessage.Release msg)               {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleRevoke(AppShareMessage.Revoke msg)                 {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleMouseMove(AppShareMessage.MouseMove msg)           {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleMouseDown(AppShareMessage.Mouse msg)                {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleMouseUp(AppShareMessage.Mouse msg)                  {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleMouseDrag(AppShareMessage.Mouse msg)               {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleMouseClick(AppShareMessage.Mouse msg)              {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleKey(AppShareMessage.Key msg)                       {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleSubscribe(AppShareMessage.Subscribe msg)           {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleStatus(AppShareMessage.Status msg)                 {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleChangeAck(AppShareMessage.ChangeAck msg)           {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleRemoteStart(AppShareMessage.RemoteStart msg)       {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleRemoteReply(AppShareMessage.RemoteReply msg)       {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleScrollWheel(AppShareMessage.ScrollWheel msg)       {}

    /**
     * Default handler for similiarly-named message type. Does nothing.
     *
     * @param msg being inquired about
     */
    public void handleResolutionChange(AppShareMessage.ResolutionChange msg) {}
}
