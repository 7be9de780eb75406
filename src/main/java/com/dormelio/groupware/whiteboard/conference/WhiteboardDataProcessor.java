/*
 * Moves whiteboard traffic between the local data model and two network channels named
 * "whiteboardCommand" and "whiteboardData". Incoming events are cloned into a QueueBuffer, and
 * OnChannelData drains that queue, holding the data model's monitor while each event is processed.
 * Command 7 events go to the data exporter; every other event is parsed into registered templates
 * that stream themselves into objects. Outgoing directives are written into a ChannelDataEvent and
 * sent on the command channel, while negotiated data blocks use command 7 on the data channel.
 * setChannel must be called before anything is received, because the queue is created there.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.interfaces.NeedContext;
import com.dormelio.groupware.whiteboard.interfaces.StreamableObject;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.util.Debug;

import java.io.DataOutputStream;

public class WhiteboardDataProcessor implements ChannelDataListener, ConnectionListener
{
    private WhiteboardContext context;
    private ClientList clients;
    private Channel commandChannel;
    private Channel dataChannel;

    /**
     * Processes one event when run and then disposes it; the constructor clones the event so the
     * copy stays valid after the caller's event is released.
     */
    class ChannelDataChangeUI implements Runnable
    {
	private ChannelDataEvent cde;
	public ChannelDataChangeUI(ChannelDataEvent e) {
	    cde = (ChannelDataEvent)e.clone();
	}
	public void run() {
	    processChannelData(cde);
	    cde.dispose();
	}
    }

    private QueueBuffer dataQueue = null;

    public WhiteboardDataProcessor(WhiteboardContext con)
    {
        clients = null;
        commandChannel = null;
        context = con;
        dataChannel = null;
    }

    /**
     * Channels are told apart only by name, so any other name throws; passing null tears the
     * processor down through dispose.
     */
    public void setChannel(Channel chnl)
    {
        if (chnl == null) {
            dispose();
            return;
        }
        if (chnl.getName().equals("whiteboardCommand")) {
            commandChannel = chnl;
        } else if (chnl.getName().equals("whiteboardData")) {
            // The connection listener moves from the old data channel's connection to the new one,
            // so connectionStatusChanged only hears about the connection currently in use.
            if (dataChannel != null) {
                dataChannel.getConnection().removeConnectionListener(this);
            }
            dataChannel = chnl;
            dataChannel.getConnection().addConnectionListener(this);
        } else {
            throw new RuntimeException("Unknown channel: " + chnl.getName());
        }
        // The queue is created once, on whichever channel is set first, and reused for both
        // channels afterwards.
        if (dataQueue == null) {
            dataQueue =
                new QueueBuffer("WhiteboardDataProcessor Data Queue",
                                new OnChannelData(),
                                false,
                                (context.getController() != null));
        }
    }

    public Channel getCommandChannel()
    {
        return commandChannel;
    }

    public Channel getDataChannel()
    {
        return dataChannel;
    }

    /**
     * Only true once both channels have been set and both report up.
     */
    public boolean areChannelsUp()
    {
        return (commandChannel != null && commandChannel.isUp() &&
                dataChannel != null && dataChannel.isUp());
    }

    public void dispose()
    {
        if (dataQueue != null) {
            dataQueue.dispose();
        }
        if (dataChannel != null) {
            dataChannel.getConnection().removeConnectionListener(this);
        }
    }

    public void setClients(ClientList clients)
    {
        this.clients = clients;
    }

    /**
     * ChannelDataListener interface
     */
    public void onChannelData(ChannelDataEvent e)
    {
        // Events arriving before setChannel has created the queue are dropped; otherwise a clone
        // is queued and later disposed by OnChannelData, and the flag records whether it came from
        // the command channel.
        if (dataQueue != null) {
            dataQueue.addElement(e.clone(),
                                 e.getChannel().equals("whiteboardCommand"));
        }
    }

    /**
     * Drains the queue until getNextElement returns null, handling each event under the data model
     * monitor so it cannot interleave with other code locking that model.
     */
    class OnChannelData implements Runnable
    {
        public void run()
        {
            if (dataQueue == null) {
                return;
            }
            ChannelDataEvent e;
            while ((e = (ChannelDataEvent)dataQueue.getNextElement()) != null) {
                try {
                    Debug.lockEnter(this, "WhiteboardDataProcessor.onChannelData",
                        "DataModel", context.getDataModel());
                    synchronized (context.getDataModel()) {
                        if (GroupwareDebug.EVENTS.show()) {
                            Debug.message(this, "onChannelData", e.toString());
                        }
                        // processInputStream locks the same model again; Java monitors are
                        // reentrant, so this nesting does not deadlock.
                        processChannelData(e);
                    }
                    Debug.lockLeave(this, "WhiteboardDataProcessor.onChannelData",
                        "DataModel", context.getDataModel());
                } catch (Throwable x) {
                    Debug.exception
                        (WhiteboardDataProcessor.this, "OnChannelData", x, true);
                } finally {
                    e.dispose();
                }
            }
        }
    }

    private void processChannelData(ChannelDataEvent cde)
    {
        // Command 7 carries negotiated data blocks for the data exporter
        if (cde.getCommand() == (byte)7) {
            // These events skip the template parsing below and go straight to the exporter, which
            // pairs with the command 7 events built in sendNegotiatedData.
            context.getDataExporter().receiveData(cde);
            return;
        }
        WBInputStream wbInputStream = null;
        try {
            // The stream is closed in finally even if processing throws, and errors while closing
            // are ignored.
            wbInputStream = WBInputStream.inputStreamFactory(context, cde);
            processInputStream(wbInputStream);
        } finally {
            try {
                if (wbInputStream != null) {
                    wbInputStream.close();
                }
            } catch (Exception ignored)
            {
                // Ignored
            }
        }
    }

    public void processInputStream(WBInputStream istr)
    {
        Debug.lockEnter(this, "WhiteboardDataProcessor.processInputStream",
                        "DataModel", context.getDataModel());
        synchronized (context.getDataModel()) {
            try {
                // Reads template after template until the stream is exhausted; a null template
                // contributes nothing, and any exception abandons the rest of the stream after
                // being logged.
                while (istr.available() > 0) {
                    RegisteredTemplate temp =
                        context.getTemplateRegistry().templateLocator(istr);
                    if (temp != null) {
                        if (temp.getContext() == null) {
                            Thread.currentThread().dumpStack();
                        }
                        if (temp instanceof AbstractCommContainer) {
                            ((AbstractCommContainer)temp).streamToObject(istr);
                        } else {
                            Debug.error("DataProcessor: data class not a " +
                                        "CommContainer: " + temp);
                        }
                    }
                }

            } catch (Exception ex) {
                Debug.exception(this,
                                "WhiteboardDataProcessor read stream exception:", 
				ex, true);
            }
        }
        Debug.lockLeave(this, "WhiteboardDataProcessor.processInputStream",
                        "DataModel", context.getDataModel());
    }

    /**
     * @param directive    flags
     * @param payload      object
     */
    public void sendDirective(byte directive, StreamableObject payload)
    {
        // Clients address the server, and any other role broadcasts to the other participants.
        short targets = JinxAddress.BROADCAST_OTHERS;
        if (context.isClient()) {
            targets = JinxAddress.SERVER_ADDRESS;
        }
        sendDirective(directive, payload, targets);
    }

    public void sendDirective(byte directive,
                              StreamableObject payload,
                              short [] targets)
    {
        // Builds and sends a separate event for each target.
        for (int i = 0; i < targets.length; i++) {
            sendDirective(directive, payload, targets[i]);
        }
    }

    public void sendDirective(byte directive,
                              StreamableObject payload,
                              short targets)
    {
        // When offline nothing is built or sent, and no error is raised.
        if (!context.isOnline()) {
            return;
        }

        if (context.getClientList() != null &&
            targets == context.getClientList().getMyAddress())
        {
            // Nothing is sent to our own address
            System.out.flush();
            return;
        }

        // The event is created before the payload is written because WBOutputStream writes into
        // the event's own stream and takes its source address.
        ChannelDataEvent cde =
            ChannelDataEvent.getInstance(this, targets, directive);
        WBOutputStream wbOut = null;
        try {
            wbOut = new WBOutputStream(cde.write(), context,
                                       new Short(cde.getSourceAddress()));
            if (payload instanceof NeedContext) {
                if (((NeedContext)payload).getContext() == null) {
                    Validator.logAlways("WhiteboardDataProcessor(processChannelData) " +
                                        "finds object: " + payload +
                                        " needing a context, but with a NULL context");
                    Thread.currentThread().dumpStack();
                }
            }
            // A null payload fails this test, so sendDirective(byte) sends an event carrying only
            // the directive.
            if (payload instanceof StreamableObject) {
                payload.objectToStream(wbOut);
            }
        } catch (Exception ex) {
            Debug.exception(this, "SendDirective", ex, true);
            // On a write failure the method returns without sending; the finally block still
            // closes the stream.
            return;
        } finally {
            if (wbOut != null) {
                try {
                    wbOut.close();
                } catch (Exception ignored)
                {
                    // Ignored
                }
            }
        }
        fireChannelData(cde, commandChannel);
    }

    public void sendDirective(byte directive)
    {
        sendDirective(directive, (StreamableObject)null);
    }

    /**
     * Unlike the other overloads, this one sends raw bytes without checking whether the context is
     * online or whether the target is this client's own address.
     */
    public void sendDirective(byte directive, byte[] payload, short targets)
    {
        ChannelDataEvent cde =
            ChannelDataEvent.getInstance(this, targets, directive);
        DataOutputStream ostr;

        try {
            ostr = cde.write();
            ostr.write(payload);
            ostr.close();
        } catch (Exception ex) {
            Debug.exception(this, "SendDirective", ex, true);
            return;
        }
        fireChannelData(cde, commandChannel);        
    }

    /**
     * Sends a data block to the target on the data channel, using
     * command 7.
     *
     * @param   dataBlock  DataBlock
     * @param   target     short
     */
    public void sendNegotiatedData(DataBlock dataBlock, short target)
    {
        if (!context.isOnline()) {
            return;
        }
        DataOutputStream ostr;

        ChannelDataEvent cde =
            ChannelDataEvent.getInstance(this, target,
                                         (byte)7);
        try {
            ostr = cde.write();
            dataBlock.objectToStream(ostr);
            ostr.close();
        } catch (Exception ex) {
            Debug.exception(this, "SendDirective", ex, true);
            return;
        }
        fireChannelData(cde, dataChannel);
    }                                    

    /**
     * Events that cannot be delivered because the channel is missing or down are disposed here, so
     * callers never need to release them.
     */
    protected void fireChannelData(ChannelDataEvent cde, Channel channel)
    {
        if (channel != null && channel.isUp()) {
            channel.onChannelData(cde);
        } else {
            cde.dispose();
        }
    }

    public int getDataChannelSpeed()
    {
        // A negative maximum from the connection is treated as unlimited; this requires the data
        // channel to have been set.
        int	speed = dataChannel.getConnection().getMaxXmitSpeed();
        if (speed < 0)	speed = Integer.MAX_VALUE;
        return speed;
    }

    public void connectionStatusChanged(ConnectionEvent event)
	throws JinxConnectionException
    {
        // Only status changes on the data channel's connection are forwarded; setChannel registers
        // this listener only after dataChannel is assigned.
        if (event.getSource() == dataChannel.getConnection()) {
            // Let the exporter adjust to the new channel speed
            context.getDataExporter().setChannelSpeed(event);
        }
    }
                
    public String getDataQueueStatistics()
    {
        // Before the first setChannel there is no queue, so a placeholder message is returned.
        if (dataQueue != null) {
            return dataQueue.toString();
        }
        return "DataQueue not initialized";
    }
}
