/*
 * Drives a session playback client from four toolbar toggle buttons, four matching radio menu
 * items and a time slider, keeping a byte state (stopped, playing, paused, fast forward, seeking,
 * resync) in step with the engine. Lever selections arrive through itemStateChanged and go to
 * setState, which issues stop, pause, play and rate calls on the client and selects the matching
 * button and menu item. Engine reports arrive through playbackStatus, which copies them into the
 * slider model. Every model change then comes back through stateChanged, which redraws the time
 * label and starts a seek when the desired time differs from the playing time. A seek ends once
 * the model is synchronized again, passing through resync back to the play or pause state saved
 * when the seek began. configure must run before start, because setState uses the client and the
 * recording dialog centers on the frame that configure stores.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.compatibility.CFileChooser;
import java.awt.GridBagConstraints;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.gui.CRadioButtonMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Implementation of {@code SessionModule} with a timeline/slider GUI.
 */
public class PlayerModule extends ModuleAdapter
         implements SessionModule, ConnectionListener, ItemListener,
                    PlaybackListener,
                    ChangeListener
{
    /** Interface for internationalized messages */
    I18n i18n = new I18n( this );

    /** Playback rates common across this class */
    public static final float LINEAR_RATE = 1.0f;
    /**
     * FAST_RATE is the client rate in fast forward; SEEK_RATE is the client rate while a seek is
     * running.
     */
    public static final float FAST_RATE = 8.0f;
    public static final float SEEK_RATE = 10000.0f;

    /** Playback states common across this class */
    public static final byte ST_STOPPED = 0;
    /**
     * The state values are only compared for equality, in setState, inState and the seek
     * bookkeeping, so they matter only in being distinct.
     */
    public static final byte ST_PLAYING = 1;
    public static final byte ST_PAUSED = 2;
    public static final byte ST_FAST_FWD = 3;
    public static final byte ST_SEEKING = 4;
    public static final byte ST_RESYNC = 5;

    /**
     * Set by configure and cleared by unconfigure; it is the parent of the recording dialog and of
     * every message box.
     */
    Frame appFrame = null;
    ImageIcon stopIcon, playIcon, fastIcon, pauseIcon;
    JToggleButton stopBtn, playBtn, fastBtn, pauseBtn;
    JRadioButtonMenuItem stopMenu, playMenu, fastMenu, pauseMenu;
    /**
     * The constructor replaces this panel with a new one, and getComponent returns whichever panel
     * the field holds.
     */
    JPanel panel = new JPanel();
    FlowLayout layout = new FlowLayout( FlowLayout.LEFT, 2, 0 );
    JLabel label;
    PlaybackSlider slider;
    /**
     * Shared with the slider; playbackStatus and setState write engine times into it, and this
     * module listens to every change it fires.
     */
    DefaultPlaybackSliderModel model = new DefaultPlaybackSliderModel();
    /**
     * The two groups are independent, so selecting a toolbar button does not select its menu twin;
     * setState selects both explicitly.
     */
    ButtonGroup toolGroup = new ButtonGroup();
    ButtonGroup menuGroup = new ButtonGroup();

    /**
     * Checked by itemStateChanged and connectionStatusChanged. It stays set for the whole of
     * setState, so the ItemEvents fired by setState's own setSelected calls do not call setState
     * again.
     */
    volatile boolean recursive = false; // A flag set true when modifying the
    // state of any lever (button or menu)
    // to prevent infinite state loops.

    URL url = null;
    /**
     * The last whole second drawn by setLabel. Starting at -1 guarantees the first call with a
     * non-negative time draws the label.
     */
    long lastLabel = -1;
    TimeAPI timeApi = new TimeAPI();
    /**
     * state is read and written under synchronized(this). savedState is the play or pause state
     * that a seek returns to, and it is set when seeking begins.
     */
    byte state = ST_STOPPED;
    byte savedState = ST_STOPPED;
    /**
     * Null until configure runs and again after unconfigure; stop() checks it because setState
     * calls the client directly.
     */
    PlaybackClient client = null;

    /** Flag indicating whether the player argument was supplied */
    private boolean playerArgSupplied;

    /**
     * CTOR for {@code PlayerModule}. Lots of work here to get the GUI components
     * initialized and laid out.
     */
    public PlayerModule()
    {
        // Passes the module name to ModuleAdapter.
        super( "player" );

        // Notify the VersionManager that we're here.
        VersionManager.getInstance().registerComponent( this );

        // get icons
        stopIcon = i18n.getIcon( "PlayerModule.stopIcon" );
        playIcon = i18n.getIcon( "PlayerModule.playIcon" );
        fastIcon = i18n.getIcon( "PlayerModule.fastIcon" );
        pauseIcon = i18n.getIcon( "PlayerModule.pauseIcon" );

        // Create buttons
        stopBtn = new JToggleButton( stopIcon );
        playBtn = new JToggleButton( playIcon );
        fastBtn = new JToggleButton( fastIcon );
        pauseBtn = new JToggleButton( pauseIcon );

        // Create menu items
        stopMenu = new CRadioButtonMenuItem( i18n.getString( "PlayerModule.stopMenu" ) );
        playMenu = new CRadioButtonMenuItem( i18n.getString( "PlayerModule.playMenu" ) );
        fastMenu = new CRadioButtonMenuItem( i18n.getString( "PlayerModule.fastMenu" ) );
        pauseMenu = new CRadioButtonMenuItem( i18n.getString( "PlayerModule.pauseMenu" ) );

        // Tooltips for the buttons
        stopBtn.setToolTipText( i18n.getString( "PlayerModule.stopTip" ) );
        playBtn.setToolTipText( i18n.getString( "PlayerModule.playTip" ) );
        fastBtn.setToolTipText( i18n.getString( "PlayerModule.fastTip" ) );
        pauseBtn.setToolTipText( i18n.getString( "PlayerModule.pauseTip" ) );

        // Tooltips for the menu items
        stopMenu.setToolTipText( i18n.getString( "PlayerModule.stopTip" ) );
        playMenu.setToolTipText( i18n.getString( "PlayerModule.playTip" ) );
        fastMenu.setToolTipText( i18n.getString( "PlayerModule.fastTip" ) );
        pauseMenu.setToolTipText( i18n.getString( "PlayerModule.pauseTip" ) );

        stopBtn.setPreferredSize( new Dimension( 28, 28 ) );
        playBtn.setPreferredSize( new Dimension( 28, 28 ) );
        fastBtn.setPreferredSize( new Dimension( 28, 28 ) );
        pauseBtn.setPreferredSize( new Dimension( 28, 28 ) );

        // The module starts stopped, with pause disabled until a play or fast forward transition
        // enables it.
        stopBtn.setSelected( true );
        stopMenu.setSelected( true );
        pauseBtn.setEnabled( false );
        pauseMenu.setEnabled( false );

        // Only one lever in each group can be selected at a time, so selecting a new one fires a
        // DESELECTED event for the old one.
        toolGroup.add( stopBtn );
        toolGroup.add( playBtn );
        toolGroup.add( fastBtn );
        toolGroup.add( pauseBtn );
        menuGroup.add( stopMenu );
        menuGroup.add( playMenu );
        menuGroup.add( fastMenu );
        menuGroup.add( pauseMenu );

        // All eight levers share one listener; itemStateChanged tells them apart by event source.
        stopBtn.addItemListener( this );
        playBtn.addItemListener( this );
        fastBtn.addItemListener( this );
        pauseBtn.addItemListener( this );

        stopMenu.addItemListener( this );
        playMenu.addItemListener( this );
        fastMenu.addItemListener( this );
        pauseMenu.addItemListener( this );

        // create panel and label
        panel = new JPanel();
        panel.setLayout( layout );

        // The initial text has the same shape that setLabel writes for times under an hour: three
        // spaces in place of the hours and a space-padded minute.
        label = new JLabel( "    0:00" );

        slider = new PlaybackSlider();
        slider.setPreferredSize( new Dimension( 250, 14 ) );
        // Attaching the model and then registering this module as its listener routes every slider
        // and engine change through stateChanged.
        slider.setModel( model );
        model.addChangeListener( this );

        // tie it all together into a panel representing the playback component
        panel.add( label );
        panel.add( slider );

        // Register with the parent class
        registerModuleType( ModularApp.MOD_STATUS );
        registerTitleAndMnemonic( i18n.getString( "PlayerModule.title" ) );
        registerInterfaceItem( ModularApp.UI_TOOLBAR, ModularApp.UI_SESSION_ACTION_ITEM, stopBtn );
        registerInterfaceItem( ModularApp.UI_TOOLBAR, ModularApp.UI_SESSION_ACTION_ITEM, playBtn );
        registerInterfaceItem( ModularApp.UI_TOOLBAR, ModularApp.UI_SESSION_ACTION_ITEM, fastBtn );
        registerInterfaceItem( ModularApp.UI_TOOLBAR, ModularApp.UI_SESSION_ACTION_ITEM, pauseBtn );
        registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, stopMenu );
        registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, playMenu );
        registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, fastMenu );
        registerInterfaceItem( ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, pauseMenu );
    }

    /**
     * This module only works within a session, so configuration without a
     * client is not supported.
     */
    public void configure() throws ModuleInapplicableException
    {
        // Always throws, because the module needs a client and the no-argument form has none.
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

        // A client of any other type fails here with ClassCastException, before the time API is
        // provided.
        client = (PlaybackClient) theClient;

        // Provide the playback time API to other modules.
        Imps.provideAPI( PlaybackTimeAPI.class, timeApi );
        // Listening for connection events lets an end of stream stop playback.
        client.addConnectionListener( this );
    }

    /**
     * Implementation of the standard contract for SessionModule
     */
    public void unconfigure()
    {
        // The client is removed only when one is present, but the time API is revoked either way.
        if( client != null )
            client.removeConnectionListener( this );

        Imps.revokeAPI( PlaybackTimeAPI.class, timeApi );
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
     * Return my Component, which in this case is a JPanel. Part of the standard contract of the
     * Module interface.
     */
    public Component getComponent()
    {
        return panel;
    }

    /**
     * Changes the playback state. Requests that are not allowed while seeking
     * (anything other than stop or resync) are ignored.
     *
     * @param newState Byte representing the new state
     */
    private void setState( byte newState )
    {
        // A request for the current state returns here without touching the client or the levers.
        if( inState( newState ) ) return;

        recursive = true;

        Debug.lockEnter( this, "setState", null, this );

        try
        {
            synchronized( this )
            {
                // Stop and resync still get through while seeking. Returning here leaves state at
                // ST_SEEKING, and the finally block still clears the flag.
                if( ( state == ST_SEEKING ) && ( newState != ST_STOPPED ) &&
                    ( newState != ST_RESYNC ) )
                {
                    // The group has already selected the requested lever; show the state the
                    // seek returns to instead.
                    if( savedState == ST_PAUSED )
                    {
                        pauseBtn.setSelected( true );
                        pauseMenu.setSelected( true );
                    }
                    else
                    {
                        playBtn.setSelected( true );
                        playMenu.setSelected( true );
                    }
                    return;
                }

                // newState cannot be ST_STOPPED here, because of the early return, so this runs on
                // each departure from stopped. It clears every compression request, which
                // re-enables compression, and calls app.reset() first.
                if( state == ST_STOPPED )
                {
                    timeApi.reset();
                    app.reset();
                }

                switch( newState )
                {
                    case ST_STOPPED:
                        client.stop();
                        client.setRate( LINEAR_RATE );
                        // setDesiredTime(0) fires a model change, so stateChanged redraws the
                        // label as 0:00 and, if the playing time was nonzero, sees a desired time
                        // below 1 and calls client.stop() again.
                        model.setDesiredTime( 0 );
                        app.setNonLinear( false );
                        stopBtn.setSelected( true );
                        stopMenu.setSelected( true );
                        pauseBtn.setEnabled( false );
                        pauseMenu.setEnabled( false );
                        break;

                    case ST_PLAYING:
                        pauseBtn.setEnabled( true );
                        pauseMenu.setEnabled( true );
                        playBtn.setSelected( true );
                        playMenu.setSelected( true );
                        app.setNonLinear( false );

                        // This branch is reached from resync after a seek that began in play or
                        // fast forward. In that case the client is paused, set back to linear
                        // rate, and then played.
                        if( state == ST_RESYNC ) client.pause();
                        client.setRate( LINEAR_RATE );
                        client.play();
                        break;

                    case ST_PAUSED:
                        pauseBtn.setSelected( true );
                        pauseMenu.setSelected( true );
                        // Pausing keeps the pause lever enabled, so the module can move back to
                        // play or fast forward.
                        client.pause();
                        client.setRate( LINEAR_RATE );
                        app.setNonLinear( false );
                        break;

                    case ST_FAST_FWD:
                        pauseBtn.setEnabled( true );
                        pauseMenu.setEnabled( true );
                        fastBtn.setSelected( true );
                        fastMenu.setSelected( true );
                        // The client plays at FAST_RATE, and app is switched to non-linear mode
                        // until another state turns that off.
                        client.play();
                        client.setRate( FAST_RATE );
                        app.setNonLinear( true );
                        break;

                    case ST_SEEKING:

                        // Remember the state to return to once the seek has caught up.
                        if( ( state == ST_STOPPED ) || ( state == ST_PAUSED ) )
                            savedState = ST_PAUSED;
                        else savedState = ST_PLAYING;

                        // Seeking from stopped first runs a nested setState(ST_PLAYING); the
                        // monitor is reentrant. That call starts linear play and sets state to
                        // playing. This call then raises the rate to SEEK_RATE and ends with state
                        // at ST_SEEKING.
                        if( state == ST_STOPPED ) setState( ST_PLAYING );
                        client.play();
                        app.setNonLinear( true );
                        client.setRate( SEEK_RATE );
                        break;

                    case ST_RESYNC:

                        // state becomes ST_RESYNC before the nested call, so the nested call
                        // passes the seeking guard and, for playing, takes the pause-first branch.
                        // The return skips the final assignment, leaving state at savedState.
                        // Outside a seek, this branch just records ST_RESYNC.
                        if( state == ST_SEEKING )
                        {
                            state = ST_RESYNC;
                            setState( savedState );
                            return;
                        }
                        break;

                    default:
                        break;
                }

                state = newState;
            }
        }
        finally
        {
            // Runs on every exit, including the early returns inside the lock and any exception
            // from the client.
            Debug.lockLeave( this, "setState", null, this );
            recursive = false;
        }
    }

    /**
     * Predicate to determine if the module is in a particular state.
     */
    private boolean inState( byte test )
    {
        boolean match;

        // Reads state under the same monitor that setState holds, so a caller on another thread
        // waits for any transition in progress.
        Debug.lockEnter( this, "inState", null, this );
        synchronized( this )
        {
            match = ( state == test );
        }

        Debug.lockLeave( this, "inState", null, this );

        return ( match );
    }

    /**
     * ItemListener for radio buttons and menu items.
     */
    public void itemStateChanged( ItemEvent e )
    {
        Object src = e.getSource();

        // Programmatic selections made by setState arrive here while the flag is set and are
        // dropped.
        if( recursive ) return;

        // Only the SELECTED event of the newly chosen lever acts; the DESELECTED event of the
        // previous lever is ignored.
        if( e.getStateChange() != ItemEvent.SELECTED ) return;

        // A button and its menu twin map to the same state, and setState then selects the other
        // twin.
        if( ( src == stopBtn ) || ( src == stopMenu ) ) setState( ST_STOPPED );
        else if( ( src == playBtn ) || ( src == playMenu ) ) setState( ST_PLAYING );
        else if( ( src == fastBtn ) || ( src == fastMenu ) ) setState( ST_FAST_FWD );
        else if( ( src == pauseBtn ) || ( src == pauseMenu ) ) setState( ST_PAUSED );
        else Debug.message( this, "itemStateChanged", "Unexpected event from " + src );
    }

    /**
     * If there is a disconnection, stop playing.
     */
    public void connectionStatusChanged( ConnectionEvent e )
    {
        if( recursive ) return;

        // Other connection actions are ignored.
        if( e.getAction() == ConnectionEvent.EOF )
        {
            setState( ST_STOPPED );
        }
    }

    /**
     * Test to see if the URL was supplied on the command line.
     */
    public boolean checkArgument( String arg, Iterator argIter )
    {
        // On a match, the following argument is consumed as the recording, and true tells the
        // caller the pair was handled.
        if( arg.equals( i18n.getString( "PlayerModule.playArg" ) ) )
        {
            String urlString = null;

            if( !argIter.hasNext() )
            {
                // The play flag was the last argument, with nothing after it.
                throw new IllegalArgumentException( i18n.getString( "PlayerModule.partialPlayArg" ) );
            }

            try
            {
                urlString = (String) argIter.next();

                // A path naming an existing file (relative to the working folder or not) becomes a
                // file URL; anything else must parse as a URL on its own.
                if( new File( urlString ).isFile() )
                {
                    // The path of an existing file is turned into a file URL built from its
                    // absolute path. Any other string, such as an http URL, must parse as a URL
                    // unchanged.
                    urlString = "file:///" + new File( urlString ).getAbsolutePath();
                }

                url = new URL( urlString );
                return ( true );
            }
            catch( Exception ex )
            {
                // Any failure, including a malformed URL, is reported as IllegalArgumentException
                // carrying the string and the cause's message. urlString is still null only if
                // next() itself failed.
                throw new IllegalArgumentException(
                        i18n.getString( "PlayerModule.badPlayArg", urlString, ex.getMessage() ) );
            }
        }
        else
        {
            return ( false );
        }
    }

    /**
     * Application start. Asks the user for a recording if no URL was given, then
     * starts playing it.
     *
     * @throws IllegalStateException when no URL is chosen or playback cannot be started.
     */
    public void start()
    {
        String urlString;

        // Skipped when checkArgument has already set url. It repeats only after an empty or
        // unparsable entry, because a cancel throws.
        while( url == null )
        {
            urlString = null;

            // If we weren't passed a URL by the loader...
            if( !playerArgSupplied )
            {
                // Ask the user for one.
                ChooseVCR dialog = new ChooseVCR( this );
                // The dialog is modal, so show() blocks until the dialog is disposed or hidden,
                // and getURL then returns the final choice.
                dialog.show();
                urlString = dialog.getURL();

                // An existing file path becomes a file URL, as in checkArgument.
                if( ( urlString != null ) && new File( urlString ).isFile() )
                {
                    urlString = "file:///" + new File( urlString ).getAbsolutePath();
                }
            }

            // If a URL isn't now assigned, we can't play, so report this fact to the user.
            if( urlString == null )
            {
                // A null string means the dialog was cancelled or closed, or playerArgSupplied was
                // set while url is still null. start aborts with IllegalStateException.
                ModalDialog.showMessageDialog( appFrame,
                                               i18n.getString( "PlayerModule.noURL" ),
                                               i18n.getString( "PlayerModule.cantPlayTitle" ),
                                               JOptionPane.ERROR_MESSAGE );
                throw new IllegalStateException();
            }

            // If a string was returned but it contains no text or is invalid, warn the user and try again.
            String msg = i18n.getString( "PlayerModule.noURL" );

            // A parse failure blanks urlString so the check below reports it, with the exception's
            // message in place of the default text.
            if( urlString.length() > 0 )
            {
                try
                {
                    url = new URL( urlString );
                }
                catch( Exception ex )
                {
                    urlString = "";
                    msg = ex.getMessage();
                }
            }

            // Reached both for an empty entry and for a failed parse; url is set to null so the
            // loop asks again.
            if( urlString.length() == 0 )
            {
                ModalDialog.showMessageDialog( appFrame,
                                               i18n.getString( "PlayerModule.invalidURL", urlString, msg ),
                                               i18n.getString( "PlayerModule.cantPlayTitle" ),
                                               JOptionPane.ERROR_MESSAGE );
                url = null;
            }
        }

        // at this point we have an URL
        try
        {
            // The playback listener is added only after play(url) succeeds, so a failed start
            // registers no listener.
            client.play( url );
            client.addPlaybackListener( this );
        }
        catch( Exception ex )
        {
            ModalDialog.showMessageDialog( appFrame,
                                           i18n.getString( "PlayerModule.cantPlayURL", url, ex.getMessage() ),
                                           i18n.getString( "PlayerModule.cantPlayTitle" ),
                                           JOptionPane.ERROR_MESSAGE );
            throw new IllegalStateException();
        }

        // State is normally still stopped here, so setState resets the time API and app before
        // playing.
        setState( ST_PLAYING );
    }

    /**
     * Stops playback if the module is configured.
     */
    public void stop()
    {
        // An unconfigured module has no client to stop.
        if( client == null ) return;

        setState( ST_STOPPED );
    }

    /**
     * {@code PlaybackListener} interface implementation for the playback engine.
     */
    public void playbackStatus( PlaybackEvent e )
    {
        // Each value is copied only when it differs, because every model setter fires listeners,
        // and with them stateChanged.
        if( model.getDuration() != e.getPlaybackLength() )
        {
            model.setDuration( e.getPlaybackLength() );
        }

        if( model.getBufferedTime() != e.getBufferedTo() )
        {
            model.setBufferedTime( e.getBufferedTo() );
        }

        // This test runs before the playing time is updated, so it uses the synchronized flag left
        // by the previous event. Example: desired 60000, playing 30000, then an event at 61000
        // clears resyncing; the next event moves seeking to resync and then to savedState.
        if( inState( ST_SEEKING ) && model.isSynchronized() ) setState( ST_RESYNC );

        if( model.getPlayingTime() != e.getPlayingAt() )
        {
            model.setPlayingTime( e.getPlayingAt() );
        }
    }

    /**
     * {@code ChangeListener} interface implementation. This responds to changes by the user in the
     * slider thumb position.
     */
    public void stateChanged( ChangeEvent e )
    {
        // Update the label
        setLabel( model.getDesiredTime() );

        // see if we've started seeking
        if( !model.isAdjusting() && !model.isSynchronized() )
        {
            // Reached once the drag has ended and the desired time differs from the playing time,
            // either after setDesiredTime or while an earlier seek is still catching up.
            long wanted = model.getDesiredTime();
            long actual = model.getPlayingTime();

            if( wanted < 1 )
            {
                // A desired time of 0 stops the client directly, without changing the module
                // state.
                client.stop();
            }
            else
            {
                // Seeking backwards: reset the application and the client.
                if( wanted < actual )
                {
                    // Going backwards resets both app and the client before the seek begins.
                    app.reset();
                    client.reset();
                }

                // Each later event during the same seek comes back here while resyncing is still
                // true; this guard keeps the seek from being restarted.
                if( !inState( ST_SEEKING ) ) setState( ST_SEEKING );
            }
        }
    }

    /**
     * Utility to update the slider label with the time as [h:]mm:ss.
     */
    protected void setLabel( long millis )
    {
        // Example: 3725000 ms gives sec 3725, hrs 1, then min 2 and sec 5, drawn as " 1:02:05";
        // 65000 ms is drawn as "    1:05".
        long sec = millis / 1000L;
        boolean empty = true;

        // Updates within the same whole second leave the label untouched.
        if( sec == lastLabel ) return;

        lastLabel = sec;

        int hrs = (int) ( sec / 3600L );
        sec = sec - ( hrs * 3600 );

        int min = (int) ( sec / 60L );
        sec = sec - ( min * 60 );

        StringBuffer buf = new StringBuffer();

        if( hrs > 0 )
        {
            // Hours below ten get a leading space, so the hour field is two characters wide.
            if( hrs < 10 ) buf.append( ' ' );

            buf.append( hrs );
            buf.append( ':' );
            empty = false;
        }
        else
        {
            // Without hours, three spaces keep the text aligned with the hour form.
            buf.append( "   " );
        }

        if( min < 10 )
        {
            // With no hours the minute is space-padded; after hours it is zero-padded, as in 1:02.
            if( empty ) buf.append( ' ' );
            else buf.append( '0' );
        }

        buf.append( min );
        buf.append( ':' );

        // Appends the int 0, a zero digit, to pad the seconds to two places.
        if( sec < 10 ) buf.append( 0 );

        buf.append( sec );
        label.setText( buf.toString() );
    }

    /**
     * Provide a standard method to return the client for which this module is the controller.
     */
    public Client getSessionClient()
    {
        // Each call returns a new client; configure later receives a client and casts it to
        // PlaybackClient.
        return new PlaybackClient();
    }

    /**
     * Modal dialog for choosing a VCR recording, either by entering a URL or by
     * browsing for a file.
     */
    static class ChooseVCR extends JDialog
    {
        JFileChooser chooser;
        JTextField urlText;
        private JPanel modePanel;
        private JPanel chooserPanel;
        JPanel buttonPanel;

        private JButton cancelButton;
        private JButton acceptButton;
        private ButtonGroup group;
        JRadioButton urlButton;
        private JRadioButton fileButton;
        /**
         * Holds the chosen path or text, or null after cancel, close, or accept in file mode with
         * no selection.
         */
        String url;
        final PlayerModule playerModule;

        private ChooseVCR( final PlayerModule module )
        {
            // The dialog is modal and owned by the application frame. The centering code below
            // reads appFrame, so configure must have set it.
            super( module.appFrame, module.i18n.getString( "PlayerModule.SelectVCRDialog" ), true );
            playerModule = module;
            urlText = new JTextField();
            modePanel = new JPanel();
            chooserPanel = new JPanel( new BorderLayout() );
            buttonPanel = new JPanel( new GridBagLayout() );
            group = new ButtonGroup();
            url = null;

            Container contentPane = getContentPane();

            chooser = new CFileChooser();
            chooser.addChoosableFileFilter( new FileFilter()
            {
                public boolean accept( File file )
                {
                    // The conditions group as directory OR (name ends in .vcr AND size above
                    // zero), so folders always stay browsable.
                    return file.isDirectory() || file.getName().toLowerCase().
                            endsWith( ".vcr" ) && ( file.length() > 0 );
                }

                public String getDescription()
                {
                    return playerModule.i18n.getString( "PlayerModule.vcrFileDescription" );
                }
            } );

            chooser.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    String cmd = e.getActionCommand();

                    if( cmd.equals( JFileChooser.APPROVE_SELECTION ) )
                    {
                        // Approving in the chooser records the selected file's path; the panels
                        // are hidden before dispose.
                        modePanel.setVisible( false );
                        chooserPanel.setVisible( false );
                        buttonPanel.setVisible( false );

                        url = ( (JFileChooser) e.getSource() ).getSelectedFile().getPath();

                        ChooseVCR.this.dispose();
                    }
                    else if( cmd.equals( JFileChooser.CANCEL_SELECTION ) )
                    {
                        modePanel.setVisible( false );
                        chooserPanel.setVisible( false );
                        buttonPanel.setVisible( false );

                        url = null;

                        ChooseVCR.this.dispose();
                    }
                }
            } );

            cancelButton = new JButton( module.i18n.getString( "PlayerModule.cancel" ) );
            acceptButton = new JButton( module.i18n.getString( "PlayerModule.accept" ) );

            // The chooser's approve text starts out matching the dialog's accept label.
            chooser.setApproveButtonText( acceptButton.getText() );
            cancelButton.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    modePanel.setVisible( false );
                    chooserPanel.setVisible( false );
                    buttonPanel.setVisible( false );

                    url = null;

                    ChooseVCR.this.dispose();
                }
            } );

            acceptButton.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    modePanel.setVisible( false );
                    chooserPanel.setVisible( false );
                    buttonPanel.setVisible( false );

                    // In file mode this button records the file selected in the chooser, if any,
                    // as the chooser's own approve action does.
                    if( urlButton.isSelected() )
                    {
                        // In URL mode the text is taken as typed, even if empty; start treats an
                        // empty entry as invalid and asks again.
                        url = urlText.getText();
                    }
                    else if( chooser.getSelectedFile() != null )
                    {
                        // With no file selected, url stays null, which start handles as a cancel.
                        url = chooser.getSelectedFile().getPath();
                    }

                    ChooseVCR.this.dispose();
                }
            } );

            urlButton = new JRadioButton( module.i18n.getString( "PlayerModule.selectURL" ) );
            fileButton = new JRadioButton( module.i18n.getString( "PlayerModule.selectFile" ) );

            urlButton.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    urlText.setVisible( true );
                    chooser.setVisible( false );
                    // Switching back to URL mode restores the accept label and keeps the chooser's
                    // approve text matching it.
                    acceptButton.setText( module.i18n.getString( "PlayerModule.accept" ) )  ;
                    chooser.setApproveButtonText( acceptButton.getText() );
                }
            } );

            fileButton.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    urlText.setVisible( false );
                    chooser.setVisible( true );
                    // In file mode the accept button takes the chooser's approve text.
                    acceptButton.setText( chooser.getApproveButtonText() ) ;
                    // The dialog was packed for the URL field; it grows to show the chooser.
                    pack();
                }
            } );

            contentPane.setLayout( new BorderLayout() );
            modePanel.add( urlButton );
            modePanel.add( fileButton );
            group.add( urlButton );
            group.add( fileButton );
            // The dialog opens in URL mode with the chooser hidden.
            urlButton.setSelected( true );
            fileButton.setSelected( false );
            urlText.setVisible( true );
            chooser.setVisible( false );
            chooserPanel.add( urlText, BorderLayout.NORTH );
            chooserPanel.add( chooser, BorderLayout.CENTER );

            contentPane.add( modePanel, BorderLayout.NORTH );
            contentPane.add( chooserPanel, BorderLayout.CENTER );

            // The accept cell takes all spare width (weightx 1.0) and anchors east, so both
            // buttons sit at the right edge.
            buttonPanel.add( acceptButton, new GridBagConstraints(
                    0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets( 5, 0, 5, 5 ), 0, 0 ) );
            buttonPanel.add( cancelButton, new GridBagConstraints(
                    1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets( 5, 0, 5, 5 ), 0, 0 ) );
            contentPane.add( buttonPanel, BorderLayout.SOUTH );
            pack();

            // Center the dialog over the application frame
            Point location = module.appFrame.getLocation();

            // Example: a frame at x 100 that is 800 wide and a dialog 400 wide give x = 100 + (800
            // - 400) / 2 = 300.
            location.x += ( module.appFrame.getSize().width - getSize().width ) / 2;
            location.y += ( module.appFrame.getSize().height - getSize().height ) / 2;
            setLocation( location );
            // Closing the window only hides it. The listener below clears url, so start sees a
            // cancel.
            setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
            addWindowListener( new WindowAdapter()
            {
                public void windowClosing( WindowEvent e )
                {
                    url = null;
                }
            } );
        }

        private String getURL()
        {
            return url;
        }
    }

    /**
     * Implementation of {@code PlaybackTimeAPI}. Time compression stays
     * suspended while at least one requestor has asked for it.
     */
    class TimeAPI implements PlaybackTimeAPI
    {
        /**
         * Objects that currently want compression suspended; because it is a set, a repeat request
         * from the same object counts once.
         */
        private HashSet requestors = new HashSet();

        public byte getTier()
        {
            return ( 32 );
        }

        public String getProvider()
        {
            return ( "Player" );
        }

        public void suspendTimeCompression( Object obj )
        {
            boolean susp = false;

            synchronized( this )
            {
                // Emptiness is sampled before adding, so only the first requestor disables
                // compression. The client call is made outside the lock.
                susp = requestors.isEmpty();

                if( !requestors.contains( obj ) )
                {
                    requestors.add( obj );
                }
            }

            if( susp )
            {
                client.setCompressionEnabled( false );
            }
        }

        public void resumeTimeCompression( Object obj )
        {
            boolean res = false;

            synchronized( this )
            {
                // Compression is re-enabled only when obj was registered and was the last one.
                // Example: A suspends, B suspends, A resumes (still off), B resumes (on).
                res = requestors.remove( obj );
                res = res && requestors.isEmpty();
            }

            if( res )
            {
                client.setCompressionEnabled( true );
            }
        }

        public long getPlayingTime()
        {
            return ( model.getPlayingTime() );
        }

        void reset()
        {
            synchronized( this )
            {
                requestors.clear();
            }

            // Clears every request and enables compression unconditionally; setState calls this on
            // each departure from stopped.
            client.setCompressionEnabled( true );
        }
    }
}
