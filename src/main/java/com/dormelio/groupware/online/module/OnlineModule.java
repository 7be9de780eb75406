package com.dormelio.groupware.online.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CRadioButtonMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;
import com.dormelio.util.VersionManager;
import com.dormelio.util.WorkerThread;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

/**
 * Implementation of {@code SessionModule} that joins a live session through an
 * {@code OnlineClient}. The server address and the user's name come from the
 * command line or are asked for; the session URL is
 * <code>jinx://host:port/NAME</code>, whose name the server is asked to give
 * the user. The Session menu offers hang up, redial and the connection class.
 */
public class OnlineModule extends ModuleAdapter
         implements SessionModule, ConnectionListener, ActionListener, ItemListener
{
    /** Interface for internationalized messages */
    I18n i18n = new I18n( this );

    Frame appFrame = null;
    OnlineClient client = null;

    /** The server called, without the user's name; null until given or entered */
    URLString server = null;

    /** The user's name; null until given or entered */
    String userName = null;

    JMenuItem hangupMenu;
    JMenuItem redialMenu;
    JMenu classMenu;
    JRadioButtonMenuItem[] classItems = new JRadioButtonMenuItem[ConnectionClass.values.length];
    ButtonGroup classGroup = new ButtonGroup();

    /** Set while a call is under way, so a second one is not started */
    volatile boolean calling = false;

    /** Set when a new call failed, so that the next dial lets the user correct the server or name */
    volatile boolean callFailed = false;

    /**
     * CTOR for {@code OnlineModule}. Builds the Session menu items.
     */
    public OnlineModule()
    {
        super( "Online" );

        // Notify the VersionManager that we're here.
        VersionManager.getInstance().registerComponent( this );

        hangupMenu = new CMenuItem( i18n.getString( "OnlineModule.hangupMenu" ) );
        redialMenu = new CMenuItem( i18n.getString( "OnlineModule.redialMenu" ) );
        classMenu = new CMenu( i18n.getString( "OnlineModule.classMenu" ) );
        hangupMenu.setToolTipText( i18n.getString( "OnlineModule.hangupTip" ) );
        redialMenu.setToolTipText( i18n.getString( "OnlineModule.redialTip" ) );
        hangupMenu.addActionListener( this );
        redialMenu.addActionListener( this );

        for( int i = 0; i < classItems.length; i++ )
        {
            classItems[i] = new CRadioButtonMenuItem( ConnectionClass.values[i].getMenuText() );
            classItems[i].setSelected( ConnectionClass.values[i] == ConnectionClass.LAN );
            classItems[i].addItemListener( this );
            classGroup.add( classItems[i] );
            classMenu.add( classItems[i] );
        }

        // Not connected yet: only redial is offered.
        hangupMenu.setEnabled( false );

        registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, hangupMenu );
        registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, redialMenu );
        registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, classMenu );
    }

    /**
     * This module only works within a session, so configuration without a
     * client is not supported.
     */
    public void configure() throws ModuleInapplicableException
    {
        throw new ModuleInapplicableException( "The "
                                               + getClass().getName()
                                               + " module is irrelevant outside of a conference." );
    }

    /**
     * Implementation of the standard contract for SessionModule
     */
    public void configure( Client theClient, Frame top )
    {
        appFrame = top;

        // The client must be the OnlineClient returned by getSessionClient.
        client = (OnlineClient) theClient;
        client.addConnectionListener( this );
    }

    /**
     * Implementation of the standard contract for SessionModule
     */
    public void unconfigure()
    {
        if( client != null )
            client.removeConnectionListener( this );

        appFrame = null;
        client = null;
    }

    /**
     * Check to see if we've been configured.
     */
    public boolean isConfigured()
    {
        return client != null;
    }

    /**
     * Provide a standard method to return the client for which this module is the controller.
     */
    public Client getSessionClient()
    {
        // The same client is returned until the module is unconfigured, since it is the one the
        // session is called through.
        if( client == null )
            client = new OnlineClient();
        return client;
    }

    /**
     * Takes the server address (<code>OnlineModule.urlArg</code>, as <code>host:port</code>
     * or a <code>jinx://host:port[/NAME]</code> URL) and the user's name
     * (<code>OnlineModule.nameArg</code>) from the command line.
     */
    public boolean checkArgument( String arg, Iterator argIter )
    {
        if( arg.equals( i18n.getString( "OnlineModule.urlArg" ) ) )
        {
            if( !argIter.hasNext() )
                throw new IllegalArgumentException( i18n.getString( "OnlineModule.partialArg", arg ) );

            String value = (String) argIter.next();
            try
            {
                server = parseServer( value );
            }
            catch( MalformedURLException ex )
            {
                throw new IllegalArgumentException( i18n.getString( "OnlineModule.badUrlArg", value, ex.getMessage() ) );
            }

            // A name in the URL counts as the user's name unless one is given on its own.
            if( ( userName == null ) && ( server.getName() != null ) )
                userName = server.getName();
            return true;
        }
        else if( arg.equals( i18n.getString( "OnlineModule.nameArg" ) ) )
        {
            if( !argIter.hasNext() )
                throw new IllegalArgumentException( i18n.getString( "OnlineModule.partialArg", arg ) );

            userName = (String) argIter.next();
            return true;
        }
        return false;
    }

    /**
     * Application start. Calls the session, asking for the server and the user's name if the
     * command line did not give them.
     */
    public void start()
    {
        if( client == null ) return;

        dial();
    }

    /**
     * Leaves the session when the application stops.
     */
    public void stop()
    {
        if( ( client != null ) && client.isConnected() )
            client.hangup();
    }

    /**
     * Session menu actions: hang up and redial.
     */
    public void actionPerformed( ActionEvent e )
    {
        if( e.getSource() == hangupMenu ) hangup();
        else if( e.getSource() == redialMenu ) dial();
    }

    /**
     * The connection class menu: the selected class applies to the connection and to later calls.
     */
    public void itemStateChanged( ItemEvent e )
    {
        if( ( client == null ) || ( e.getStateChange() != ItemEvent.SELECTED ) ) return;

        for( int i = 0; i < classItems.length; i++ )
        {
            if( e.getSource() == classItems[i] )
                client.setConnectionClass( ConnectionClass.values[i] );
        }
    }

    /**
     * Keeps the Session menu in step with the connection and tells the user when the connection
     * is lost without a hang up.
     */
    public void connectionStatusChanged( ConnectionEvent e )
    {
        if( ( e.getAction() == ConnectionEvent.DISCONNECTED ) && ( e.getReason() != ConnectionEvent.REASON_COMMAND ) )
        {
            ModalDialog.showMessageDialogAsync( ModalDialog.NEVER_TIMEOUT, appFrame,
                                                i18n.getString( "OnlineModule.connectionLost", server ),
                                                i18n.getString( "OnlineModule.title" ),
                                                ModalDialog.WARNING_MESSAGE );
        }
        // VClass starts the modules non-linear; joined to a live session they follow it as it happens
        if( e.getAction() == ConnectionEvent.ENABLED ) app.setNonLinear( false );
        updateMenus();
    }

    /**
     * Hangs up, unless a DisconnectQueryAPI provider says that an activity must not be stopped.
     * A provider that allows it with a caution has the user confirm first.
     */
    void hangup()
    {
        DisconnectQueryAPI query = (DisconnectQueryAPI) Imps.findBest( DisconnectQueryAPI.class );

        if( query != null )
        {
            byte may = query.mayDisconnect();

            if( may == DisconnectQueryAPI.DISCONNECT_STOP )
            {
                ModalDialog.showMessageDialog( appFrame,
                                               i18n.getString( "OnlineModule.cantHangup" ),
                                               i18n.getString( "OnlineModule.title" ),
                                               ModalDialog.WARNING_MESSAGE );
                return;
            }

            if( ( may == DisconnectQueryAPI.DISCONNECT_OK )
                && ( ModalDialog.showConfirmDialog( appFrame,
                                                    i18n.getString( "OnlineModule.hangupWarning" ),
                                                    i18n.getString( "OnlineModule.title" ),
                                                    ModalDialog.YES_NO_OPTION,
                                                    ModalDialog.WARNING_MESSAGE ) != ModalDialog.YES_OPTION ) )
            {
                return;
            }
        }

        client.hangup();
        updateMenus();
    }

    /**
     * Calls the session on a worker thread: the previous call again if there was one, else the
     * session URL, which is asked for first if it is not complete. A failed call is shown to the
     * user.
     */
    void dial()
    {
        if( calling || client.isConnected() ) return;

        final URLString url = getSessionURL();

        if( url == null ) return;

        calling = true;
        updateMenus();

        Thread caller = new WorkerThread( new Runnable()
        {
            public void run()
            {
                try
                {
                    if( client.canRedial() )
                        client.redial( null );
                    else
                        client.call( url, null );
                }
                catch( Exception ex )
                {
                    Debug.exception( OnlineModule.this, "dial", ex, false );
                    callFailed = !client.canRedial();
                    ModalDialog.showMessageDialog( appFrame,
                                                   i18n.getString( "OnlineModule.callFailed", url, ex.getMessage() ),
                                                   i18n.getString( "OnlineModule.title" ),
                                                   ModalDialog.ERROR_MESSAGE );
                }
                finally
                {
                    calling = false;
                    updateMenus();
                }
            }
        }, "Online call" );
        caller.start();
    }

    /**
     * Returns the session URL <code>jinx://host:port/NAME</code>, asking the user for the server
     * and the name while either is missing, and once after a failed call.
     *
     * @return the URL, or null if the user cancelled.
     */
    private URLString getSessionURL()
    {
        boolean ask = callFailed;

        while( ask || ( server == null ) || ( userName == null ) || ( userName.trim().length() == 0 ) )
        {
            if( !askSession() ) return null;
            ask = false;
        }
        callFailed = false;
        return new URLString( server.getProtocol(), server.getHost(), server.getPort(), userName.trim() );
    }

    /**
     * Asks the user for the server address and the name.
     *
     * @return false if the user cancelled.
     */
    private boolean askSession()
    {
        JPanel panel = new JPanel( new GridLayout( 0, 1, 0, 2 ) );
        JTextField serverText = new JTextField( ( server != null ) ? server.getHost() + ":" + server.getPort() : "", 24 );
        JTextField nameText = new JTextField( ( userName != null ) ? userName : "", 24 );

        panel.add( new JLabel( i18n.getString( "OnlineModule.serverLabel" ) ) );
        panel.add( serverText );
        panel.add( new JLabel( i18n.getString( "OnlineModule.nameLabel" ) ) );
        panel.add( nameText );

        if( ModalDialog.showConfirmDialog( appFrame, panel, i18n.getString( "OnlineModule.connectTitle" ),
                                           ModalDialog.OK_CANCEL_OPTION, ModalDialog.QUESTION_MESSAGE )
            != ModalDialog.OK_OPTION )
        {
            return false;
        }

        userName = nameText.getText();
        try
        {
            server = parseServer( serverText.getText().trim() );
        }
        catch( MalformedURLException ex )
        {
            server = null;
            ModalDialog.showMessageDialog( appFrame,
                                           i18n.getString( "OnlineModule.badServer", serverText.getText(), ex.getMessage() ),
                                           i18n.getString( "OnlineModule.connectTitle" ),
                                           ModalDialog.ERROR_MESSAGE );
        }
        return true;
    }

    /**
     * Parses a server address, <code>host:port</code> or a <code>jinx://host:port[/NAME]</code>
     * URL.
     */
    private URLString parseServer( String value ) throws MalformedURLException
    {
        URLString url = new URLString( ( value.indexOf( "://" ) < 0 ) ? "jinx://" + value : value );

        // The callers connect to the port of the URL, so it must be given.
        if( url.getPort() < 1 )
            throw new MalformedURLException( i18n.getString( "OnlineModule.noPort", value ) );
        return url;
    }

    /**
     * Enables hang up while connected, and redial while neither connected nor calling.
     */
    private void updateMenus()
    {
        Debug.swingInvokeLater( new Runnable()
        {
            public void run()
            {
                OnlineClient c = client;
                boolean connected = ( c != null ) && c.isConnected();

                hangupMenu.setEnabled( connected );
                redialMenu.setEnabled( !connected && !calling );
            }
        } );
    }
}
