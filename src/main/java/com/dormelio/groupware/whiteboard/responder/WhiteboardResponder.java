package com.dormelio.groupware.whiteboard.responder;

import com.dormelio.groupware.whiteboard.InitializeWhiteboard;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.ClientSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.WhiteboardDataProcessor;
import com.dormelio.groupware.whiteboard.dataModel.DataModel;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ProtocolResponder;

/**
 * Joins the whiteboard command and data channels, registers under the recorder ID, and answers
 * screen-sync and validation requests.
 */
public class WhiteboardResponder implements ProtocolResponder,ChannelDataListener,ChannelListener,ClientListener
{

	/** Class identifier */
	static final String RESPONDER_NAME  = " Recorder ";

	com.dormelio.jinx.Connection connection    = null;
	com.dormelio.jinx.Channel    commandChannel= null;
	com.dormelio.jinx.Channel    dataChannel   = null;
	com.dormelio.jinx.ClientList clients       = null;

    WhiteboardContext   context     = null;
    
	public WhiteboardResponder( ClientList clients ) {
		super();
		try {
			context = new WhiteboardContext( false);
			context.setDataModel( new DataModel( context));

				// kick off processing for the initiation channel
			context.setRegistryOnline(true);

				// --- also sets up the protocol handling for a simple receiving of inbounds
			WhiteboardDataProcessor processor = new WhiteboardDataProcessor( context);
			// There is no channel yet; channelStateChanged hands one over when a channel comes up.
			processor.setChannel(null);

				// and with the receiving processor stood up, start logging the incoming data feeds
			context.setDataProcessor( processor);
            // a new conference: a client joining with another UID gets a new client id
            context.setConferenceUID( System.currentTimeMillis());
		} catch (Exception ex) {
		}
	}

	public void setClientList(ClientList list) {
		// A null list, as passed on leave or a failed join, does nothing here.
		if (list != null) {
			// --- where we initialize the default module proxies 1st (ACL, ClientCanvas And
			// Notes) to react to client list additions
			InitializeWhiteboard.registerIntrinsicObjects( context);
			context.getDataModel().initializeScreenGroups();

			context.setClientList(list);
			list.addClientListener(this);

			// The list may learn this responder's own address only after the join: onAddClient
			// then registers it.
			if (list.getMyClient() != null)
				identify( list.getMyAddress());
		}
	}

	/** Registers this responder's own address under the recorder ID and name. */
	private void identify(short address) {
		context.getIDProcessor().setMyAddress( address );
		context.getIDProcessor().addClient( new Short( address), 
		    ClientIdentification.RECORDER_ID, RESPONDER_NAME);
	}

	public void onAddClient(ClientEvent event) {
		// let me set the ID of myself
		if (event.isMe()) {
			identify( event.getAddress() );
		}
	}

	public void onRemoveClient(ClientEvent event)
    {
		// --- the big housecleaning event, removes their ACL entries, if any!
		context.getACLManager().removeClient(event);
		
		// --- where we register that client is offline
		context.getDataExporter().offLineParticipant( new Short( event.getAddress() ) );
	}

	public void join(Connection conn,String channelPrefix)
	{
		connection=conn;
		setClientList( connection.getClientList());

		try
		{
			commandChannel = connection.acquireChannel("whiteboardCommand",Channel.URGENT_DATA,this,this);
			// The data channel passes the data processor where the command channel passes this, so
			// the switch in onChannelData only sees command-channel traffic.
			dataChannel = connection.acquireChannel("whiteboardData",(byte) 3,this,context.getDataProcessor());
		}
		catch(JinxChannelException ex)
		{
			if(commandChannel != null)
				connection.releaseChannel(commandChannel);
			commandChannel = null;
			connection = null;
			setClientList( null);
		}
	}

    public void leave(String channelPrefix)
    {
        // Releases only what was acquired, so this also works after a failed join or a second
        // call.
        if(connection != null) {
            if(commandChannel != null)
                connection.releaseChannel(commandChannel);

            if(dataChannel != null)
                connection.releaseChannel(dataChannel);
        }

        commandChannel = null;
        dataChannel = null;
        setClientList( null);
        connection = null;
    }



    public void onChannelData(ChannelDataEvent event)
    {
        switch(event.getCommand())
        {
            // Request code 3 is answered with directive 6, carrying this responder's ID, the
            // conference UID and its name.
            case 3: // an inbound request for synchronizing screen content
                    // --- send our own canvas, with responses + markupscontent up to now
                    ClientSendsScreenSynch canvasContent = new ClientSendsScreenSynch( context);
                    canvasContent.setOnline( context.getIDProcessor().getMyId(), context.getConferenceUID(), RESPONDER_NAME);
                    context.getDataProcessor().sendDirective( (byte) 6, canvasContent);
                break;

            case 8: // an inbound request to run the online validation
                    Validator.validate("WhiteboardResponder.onlineValidation", context);
                break;

            // All other commands go to the data processor unchanged.
            default:
                context.getDataProcessor().onChannelData(event);
                break;
        }
    }

    public void channelStateChanged(ChannelEvent event)
    {
        switch(event.getState())
        {
            // State 2 takes the registry offline and detaches the processor's channel.
            case ChannelEvent.DOWN:
                        // kill the data interchange for the online state
                    context.setRegistryOnline( false);
                    if (event.getSource() instanceof Channel) {
                        context.getDataProcessor().setChannel( null);
                    }
                break;
                
            // On state 1 the sync directive 2 is sent every time a channel comes up while
            // areChannelsUp reports true.
            case ChannelEvent.UP:
                // hand the channel that came up to the data processor
                if (event.getSource() instanceof Channel) {
                    context.getDataProcessor().setChannel( (Channel) event.getSource());
                }
                // time to turn on the directive handler to start processing whiteboardContent drawing
                if (context.getDataProcessor().areChannelsUp()) {
                    // kick off processing for the initiation channel
                    context.setRegistryOnline(true);

                    // send a client synchronization feed - to receive state information
                    // ie this client is not registered, and really has not context in this conference
                    context.getDataProcessor().sendDirective( (byte) 2, null );
                }
            break;

            default:
                break;
        }
    }
}
