/*
 * Binds one named transfer channel on a client connection and routes its traffic. The constructor
 * acquires a channel named after the instance, installs the transfer protocol, and builds a
 * file-id client and a client transfer library that share that channel. Data events are split by
 * command category between those two, and channel up and down events add or remove the server as a
 * proxy in the library. dispose releases the channel and then the library.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.transfer.AbstractTransferClient;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.util.Debug;

/*
* TransferClient - Provide a transfer protocol channel for the client
*/
public class TransferClient
    extends AbstractTransferClient
{
    private String instanceName = null;
    private ClientAPIImpl ftcImpl = null;
    private int refCount = 0;
    private Channel chnl = null;
    private FIDClient fidClient = null;

    public TransferClient (Client client, ClientAPIImpl impl, String name)
    {
        instanceName = name;
        ftcImpl = impl;

        ChannelDataListener dataListener = null;

        dataListener = new ChannelDataListener()
            {
                public void onChannelData (ChannelDataEvent e)
                {
                    processChannelData (e);
                }
            };

        ChannelListener chnlListener = null;

        chnlListener = new ChannelListener()
            {
                public void channelStateChanged (ChannelEvent e)
                {
                    processChannelState (e);
                }
            };

        try
        {
            // Any JinxChannelException here aborts construction with an unchecked
            // RuntimeException.
            chnl = client.acquireChannel ("transfer." + name,
                                          Channel.URGENT_DATA,
                                          chnlListener,
                                          dataListener);
        }
        catch (JinxChannelException cx)
        {
            throw new RuntimeException ("Duplicate transfer channel.");
        }

        // The protocol is set before FIDClient and the library are built on this channel.
        chnl.setProtocol (new TransferProtocol());

        fidClient = new FIDClient (chnl);

        lib = new ClientTransferLibrary (chnl, fidClient);

        // An UP event that arrived before lib existed was skipped by the null check in
        // processChannelState, so the current state is applied here.
        if (chnl.isUp())
            lib.addProxy (JinxAddress.SERVER_ADDRESS);
    }

    public String getInstanceName()
    { return instanceName; }

    public void dispose()
    {
        // The channel is released before the library is disposed. Both fields are set to null, so
        // a second dispose does nothing.
        if (chnl != null)
        {
            chnl.getConnection().releaseChannel (chnl);
            chnl = null;
        }

        if (lib != null)
        {
            lib.dispose();
            lib = null;
        }
    }

    private void processChannelData (ChannelDataEvent e)
    {
        // Route by command group: transfer library or file id client
        switch (e.getCommand() & TransferProtocol.CATEGORY)
        {
            case TransferProtocol.CAT_LIB:
                lib.onChannelData (e);
                break;
            case TransferProtocol.CAT_ID:
                fidClient.onChannelData (e);
                break;
            // Commands in any other category are logged and dropped.
            default:
                Debug.error (this, "processChannelData",
                             "Unexpected command " + e.getCommand() +
                             " received from " + e.getSourceAddress());
        }
    }

    private void processChannelState (ChannelEvent e)
    {
        switch (e.getState())
        {
            case ChannelEvent.UP:
                // lib is null before the constructor assigns it and after dispose, so state events
                // at those times are ignored.
                if (lib != null)
                    lib.addProxy (JinxAddress.SERVER_ADDRESS);
                break;
            case ChannelEvent.DOWN:
                if (lib != null)
                    lib.removeProxy (JinxAddress.SERVER_ADDRESS);
                break;
        }
    }
}
