/*
 * Builds a Swing panel and menus for raising a hand, sending emoticons and marking oneself as
 * stepped away, and keeps them in step with shared client-list properties. User actions leave in
 * two ways: as channel messages addressed to the server (raise, lower, lower all) or as properties
 * set on the client list or the local client ("hand.emotion", "hand.notifyOnJoin"). Incoming
 * property changes reach propertyChange and are replayed on the Swing thread to update the status
 * label, the raise-hand toggle and a flashing alert for the chair. Channel up and down events show
 * or hide the controls. awayAPI stays null until start finds an implementation, so the away button
 * stays hidden and getAwayMenu returns null before then.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This class implements the module that provides the hand-raising and emoticon
 * display logic for the groupware application.
 */
public class HandBean
        extends ApplicationBean
        implements PropertyChangeListener, ChannelListener
{
    /** Localized resource text */
    static I18n i18n = new I18n(
            HandBean.handBeanClass == null ?
                    (handBeanClass = classForName(
                            "com.dormelio.groupware.hand.module.HandBean")) :
                    HandBean.handBeanClass);

    static final Integer ZERO = new Integer( 0 );

    /**
     * Loaded once in jbInit; raiseIcon and lowerIcon are swapped on raiseHand according to the
     * user's own hand state, while inIcon and awayIcon are the unselected and selected icons of
     * awayBtn.
     */
    ImageIcon laughIcon;
    ImageIcon clapIcon;
    ImageIcon confusedIcon;
    ImageIcon angryIcon;
    ImageIcon raiseIcon;
    ImageIcon lowerIcon;
    ImageIcon inIcon;
    ImageIcon awayIcon;

    BorderLayout handLayout = new BorderLayout( 6, 6 );
    JLabel hStatus = new JLabel();
    /**
     * Created lazily by flashOn, so null means no flash has happened yet; propertyChange checks
     * this before calling flashOff.
     */
    Timer hStatusTimer = null;
    /**
     * Index 0 holds the normal colours, which flashOn and flashOff refresh from UIManager; index 1
     * holds the blue-on-white highlight. flashState picks which pair the label currently shows.
     */
    Color[] flashBG = new Color[2];
    Color[] flashFG = new Color[2];
    /**
     * Toggled as 1 - flashState on each timer tick, so it alternates 0, 1, 0, and so on, every 500
     * ms.
     */
    int flashState = 0;
    /**
     * Created on the first emoticon click and shared by every EmotionListener; when it fires, it
     * resets the user's "hand.emotion" to a space.
     */
    LightweightTimer emotionTimer = null;
    JPanel actionPanel = new JPanel();
    GridLayout emotionLayout = new GridLayout();
    JButton confusedBtn = new JButton();
    JButton laughBtn = new JButton();
    JPanel emotionPanel = new JPanel();
    JButton clapBtn = new JButton();
    JButton angryBtn = new JButton();
    BorderLayout actionLayout = new BorderLayout( 6, 6 );

    JToggleButton raiseHand = new JToggleButton();
    JToggleButton awayBtn = new JToggleButton();
    JCheckBoxMenuItem awayMenu = new CCheckBoxMenuItem();
    /**
     * Stays null until start finds an implementation; while it is null, the away button is hidden
     * and away_itemStateChanged ignores every change.
     */
    SteppedAwayAPI awayAPI = null;

    /**
     * Resource keys for the status label, chosen by JRE version in the constructor and chosen
     * again, with playback taken into account, whenever the channel comes up.
     */
    String handsRaisedStr = null;
    String participantCountStr = null;
    String participantsCountStr = null;

    JCheckBoxMenuItem handMenu = new CCheckBoxMenuItem(
            i18n.getString( "HandBean.raiseMenu" ) );
    JCheckBoxMenuItem beepMenu = new CCheckBoxMenuItem(
            i18n.getString( "HandBean.beepMenu" ) );
    JMenu emoticonMenu = new CMenu(
            i18n.getString( "HandBean.emoticonMenu" ) );
    JMenuItem laughMenu = null;
    JMenuItem clapMenu = null;
    JMenuItem confusedMenu = null;
    JMenuItem angryMenu = null;

    /**
     * Holds only raiseCheckbox and is shown from the raise-hand button; raiseMenuItem is the same
     * auto-raise choice offered for an outside menu, and both items mirror raiseOnJoin.
     */
    JPopupMenu popupMenu = null;
    private JCheckBoxMenuItem raiseCheckbox = null;
    private JCheckBoxMenuItem raiseMenuItem = null;

    /**
     * When true, channelStateChanged sends a RAISE_HAND message each time the channel comes up.
     */
    private boolean raiseOnJoin = false;

    /**
     * Set from the event source when the channel comes up and cleared when it goes down.
     */
    private Channel channel = null;

    /**
     * Cached results of classForName, filled on first use so that each class name is resolved only
     * once.
     */
    static Class handBeanClass;
    static Class steppedAwayApiClass;


    /**
     * Selects the status-text keys first, then builds the UI; an exception from jbInit is passed
     * to Debug.exception rather than propagated, so construction itself does not fail.
     */
    public HandBean()
    {
        // Keys ending in 2 are used on a 1.4 or later JRE, and keys ending in 1 otherwise;
        // channelStateChanged repeats this choice later.
        if ( Platform.checkJREVersion( "1.4+" ) )
        {
            handsRaisedStr = "HandBean.nHandsRaised2";
            participantCountStr = "HandBean.participantCount2";
            participantsCountStr = "HandBean.participantsCount2";
        }
        else
        {
            handsRaisedStr = "HandBean.nHandsRaised1";
            participantCountStr = "HandBean.participantCount1";
            participantsCountStr = "HandBean.participantsCount1";
        }

        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            Debug.exception( this, "HandBean", e, true );
        }
    }

    @Override
    public void setClient( Client theClient )
    {
        // Hands a new HandProtocol and this bean to the base class's five-argument setClient in
        // place of the single-argument form.
        super.setClient( theClient, new HandProtocol(), this, null, this );
    }

    /**
     * Builds every component and listener. Icons are loaded first because the menu items and
     * buttons below take them. The flash colours are captured only after hStatus is made opaque.
     * The method ends with enableUI(false), so the controls stay hidden until a channel comes up.
     */
    private void jbInit()
            throws Exception
    {
        laughIcon = i18n.getIcon( "HandBean.laughIcon" );
        clapIcon = i18n.getIcon( "HandBean.clapIcon" );
        confusedIcon = i18n.getIcon( "HandBean.confusedIcon" );
        angryIcon = i18n.getIcon( "HandBean.angryIcon" );
        raiseIcon = i18n.getIcon( "HandBean.raiseHand" );
        lowerIcon = i18n.getIcon( "HandBean.lowerHand" );
        inIcon = i18n.getIcon( "HandBean.inIcon" );
        awayIcon = i18n.getIcon( "HandBean.awayIcon" );

        // The menu shortcut key plus R toggles the hand through handMenu, which shares the
        // raise-hand handler.
        handMenu.setAccelerator( KeyStroke.getKeyStroke(
                KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );

        laughMenu = new CMenuItem(
                i18n.getString( "HandBean.laughMenu" ), laughIcon );
        clapMenu = new CMenuItem(
                i18n.getString( "HandBean.clapMenu" ), clapIcon );
        confusedMenu = new CMenuItem(
                i18n.getString( "HandBean.confusedMenu" ), confusedIcon );
        angryMenu = new CMenuItem(
                i18n.getString( "HandBean.angryMenu" ), angryIcon );

        this.setLayout( handLayout );
        hStatus.setPreferredSize( new Dimension( 101, 18 ) );
        hStatus.setFont( new java.awt.Font( "Dialog", Font.PLAIN, 11 ) );
        hStatus.setOpaque( true );

        emotionLayout.setColumns( 2 );
        emotionLayout.setRows( 2 );

        // Each emoticon button is 20x20 with no border or fill, so only its icon shows. Its
        // EmotionListener carries a one-character code ('?' here, 'l', 'c' and 'a' below) that is
        // written to "hand.emotion".
        confusedBtn.setPreferredSize( new Dimension( 20, 20 ) );
        confusedBtn.setBorderPainted( false );
        confusedBtn.setContentAreaFilled( false );

        confusedBtn.setIcon( confusedIcon );
        confusedBtn.setToolTipText(
                i18n.getString( "HandBean.confusedToolTip" ) );
        confusedBtn.addActionListener( new EmotionListener( '?' ) );
        RollOverBehavior.install( confusedBtn );

        laughBtn.setPreferredSize( new Dimension( 20, 20 ) );
        laughBtn.setBorderPainted( false );
        laughBtn.setContentAreaFilled( false );

        laughBtn.setIcon( laughIcon );
        laughBtn.setToolTipText( i18n.getString( "HandBean.laughToolTip" ) );
        laughBtn.addActionListener( new EmotionListener( 'l' ) );
        RollOverBehavior.install( laughBtn );

        emotionPanel.setLayout( emotionLayout );
        clapBtn.setPreferredSize( new Dimension( 20, 20 ) );
        clapBtn.setBorderPainted( false );
        clapBtn.setContentAreaFilled( false );

        clapBtn.setIcon( clapIcon );
        clapBtn.setToolTipText( i18n.getString( "HandBean.clapToolTip" ) );
        clapBtn.addActionListener( new EmotionListener( 'c' ) );
        RollOverBehavior.install( clapBtn );

        angryBtn.setPreferredSize( new Dimension( 20, 20 ) );
        angryBtn.setBorderPainted( false );
        angryBtn.setContentAreaFilled( false );

        angryBtn.setIcon( angryIcon );
        angryBtn.setToolTipText( i18n.getString( "HandBean.angryToolTip" ) );
        angryBtn.addActionListener( new EmotionListener( 'a' ) );
        RollOverBehavior.install( angryBtn );

        actionPanel.setMaximumSize(
                new Dimension( Short.MAX_VALUE, Short.MAX_VALUE ) );
        actionPanel.setLayout( actionLayout );

        // The toggle's selected state is set by propertyChange from the server-confirmed
        // "hand.index", not kept by the click itself.
        raiseHand.setPreferredSize( new Dimension( 38, 38 ) );
        raiseHand.setToolTipText(
                i18n.getString( "HandBean.raiseTip" ) );
        raiseHand.setIcon( raiseIcon );
        // Clicking does not look at the toggle's own selection; raiseHand_actionPerformed asks
        // HandProtocol whether the hand is raised and sends the matching message.
        raiseHand.addActionListener( new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                raiseHand_actionPerformed( e );
            }
        } );

        // The auto-raise popup opens only on a platform popup trigger and only when the local user
        // is the chair; popupMenu is assigned a few lines below, still within jbInit.
        raiseHand.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent event )
            {
                if ( Platform.isPopupTrigger( event ) &&
                        ChairProtocol.getChair( getClientList() ).isMe() )
                {
                    popupMenu.show(
                            HandBean.this, event.getPoint().x, event.getPoint().y );
                }
            }
        } );

        popupMenu = new JPopupMenu(
                i18n.getString( "HandBean.autoRaiseTitle" ) );

        raiseCheckbox = new CCheckBoxMenuItem(
                i18n.getString( "HandBean.autoRaiseTitle" ) );

        raiseMenuItem = new CCheckBoxMenuItem(
                i18n.getString( "HandBean.autoRaiseTitle" ) );

        String raiseToolTip =
                i18n.getString( "HandBean.autoRaiseToolTip" );

        raiseCheckbox.setToolTipText( raiseToolTip );
        raiseMenuItem.setToolTipText( raiseToolTip );

        popupMenu.add( raiseCheckbox );

        // The two auto-raise items mirror each other. Each click stores raiseOnJoin, updates the
        // other item only if it differs, and publishes "hand.notifyOnJoin". setSelected fires no
        // action event, so the mirroring cannot loop.
        raiseCheckbox.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent event )
            {
                raiseOnJoin = raiseCheckbox.isSelected();
                if ( raiseMenuItem.isSelected() != raiseOnJoin )
                {
                    raiseMenuItem.setSelected( raiseOnJoin );
                }
                // Publishing the flag makes it reach propertyChange as "hand.notifyOnJoin", which
                // routes it back through setAutoRaise.
                getClientList().setProperty(
                        "hand.notifyOnJoin", raiseOnJoin );
            }
        } );

        raiseMenuItem.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent event )
            {
                raiseOnJoin = raiseMenuItem.isSelected();
                if ( raiseCheckbox.isSelected() != raiseOnJoin )
                {
                    raiseCheckbox.setSelected( raiseOnJoin );
                }
                getClientList().setProperty(
                        "hand.notifyOnJoin", raiseOnJoin );
            }
        } );

        // An item listener is used instead of an action listener, so programmatic setSelected
        // calls also reach away_itemStateChanged; the icon switches between inIcon and awayIcon
        // through the selected icon.
        awayBtn.setPreferredSize( new Dimension( 38, 38 ) );
        awayBtn.setIcon( inIcon );
        awayBtn.setSelectedIcon( awayIcon );
        awayBtn.setToolTipText( i18n.getString( "HandBean.inToolTip" ) );
        awayBtn.addItemListener( new java.awt.event.ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent e )
            {
                away_itemStateChanged( e );
            }
        } );


        awayMenu.setText( i18n.getString( "HandBean.awayMenu" ) );
        awayMenu.setToolTipText( i18n.getString( "HandBean.inToolTip" ) );
        // The menu item shares the button's handler, which keeps the two away controls matched.
        awayMenu.addItemListener( new java.awt.event.ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent e )
            {
                away_itemStateChanged( e );
            }
        } );

        // Layout: status text in the centre, the action panel on the west (emoticon grid in its
        // centre, raise-hand button on its west), and the away button on the east.
        this.add( hStatus, BorderLayout.CENTER );
        this.add( actionPanel, BorderLayout.WEST );
        actionPanel.add( emotionPanel, BorderLayout.CENTER );

        emotionPanel.add( laughBtn, null );
        emotionPanel.add( clapBtn, null );
        emotionPanel.add( confusedBtn, null );
        emotionPanel.add( angryBtn, null );

        actionPanel.add( raiseHand, BorderLayout.WEST );
        this.add( awayBtn, BorderLayout.EAST );

        hStatus.setText( "" );
        hStatus.setHorizontalAlignment( SwingConstants.CENTER );
        hStatus.setHorizontalTextPosition( SwingConstants.LEFT );
        // Clicking the status label stops the chair's flashing alert without lowering any hand.
        hStatus.addMouseListener( new java.awt.event.MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                flashOff();
            }
        } );

        // These start-up values for index 0 are replaced with UIManager button colours on each
        // flashOn or flashOff.
        flashBG[0] = hStatus.getBackground();
        flashBG[1] = Color.blue;
        flashFG[0] = hStatus.getForeground();
        flashFG[1] = Color.white;

        // The menu shortcut key plus Alt plus 1 to 4 selects laugh, clap, confused and angry, the
        // same order in which the emoticon menu lists them.
        laughMenu.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_1,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        ActionEvent.ALT_MASK ) );

        laughMenu.setToolTipText( i18n.getString( "HandBean.laughToolTip" ) );
        laughMenu.addActionListener( new EmotionListener( 'l' ) );

        clapMenu.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_2,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        ActionEvent.ALT_MASK ) );

        clapMenu.setToolTipText( i18n.getString( "HandBean.clapToolTip" ) );
        clapMenu.addActionListener( new EmotionListener( 'c' ) );

        confusedMenu.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_3,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        ActionEvent.ALT_MASK ) );

        confusedMenu.setToolTipText(
                i18n.getString( "HandBean.confusedToolTip" ) );
        confusedMenu.addActionListener( new EmotionListener( '?' ) );

        angryMenu.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_4,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        ActionEvent.ALT_MASK ) );

        angryMenu.setToolTipText( i18n.getString( "HandBean.angryToolTip" ) );
        angryMenu.addActionListener( new EmotionListener( 'a' ) );

        emoticonMenu.add( laughMenu );
        emoticonMenu.add( clapMenu );
        emoticonMenu.add( confusedMenu );
        emoticonMenu.add( angryMenu );

        handMenu.setToolTipText( i18n.getString( "HandBean.raiseTip" ) );
        // The menu item and the button share raiseHand_actionPerformed, so both decide raise or
        // lower from the protocol state.
        handMenu.addActionListener( new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                raiseHand_actionPerformed( e );
            }
        } );

        enableUI( false );
    }


    /**
     * Looks up the best SteppedAwayAPI through Imps, resolving the interface class once through
     * the cached steppedAwayApiClass.
     */
    public void start()
    {
        awayAPI = (SteppedAwayAPI)Imps.findBest(
                steppedAwayApiClass == null ?
                        (steppedAwayApiClass = classForName(
                                "com.dormelio.groupware.imps.SteppedAwayAPI")) :
                        steppedAwayApiClass );

        /** If we get an API, make sure we take control */
        if ( awayAPI != null )
        {
            awayAPI.takeControl();
        }
    }


    public JToggleButton getRaiseHandButton()
    {
        return raiseHand;
    }


    /**
     * Returns null when no away API was found, so callers can leave the item out; the item itself
     * is only enabled and disabled by enableUI, never hidden.
     */
    public JMenuItem getAwayMenu()
    {
        return (awayAPI != null) ? awayMenu : null;
    }


    public JMenuItem getRaiseHandMenu()
    {
        return handMenu;
    }


    public JMenu getEmoticonMenu()
    {
        return emoticonMenu;
    }


    public JMenuItem getBeepMenu()
    {
        return beepMenu;
    }


    public JMenuItem getAutoRaiseMenu()
    {
        return raiseMenuItem;
    }


    /**
     * Does nothing when the local client is not yet in the list. If HandProtocol reports the
     * user's hand raised, this lowers it through lowerHand with the user's own ClientInfo;
     * otherwise it sends a RAISE_HAND message with no payload to the server.
     */
    void raiseHand_actionPerformed( ActionEvent e )
    {
        ClientInfo me = getClientList().getMyClient();

        if ( me == null )
        {
            return;
        }

        if ( HandProtocol.isHandRaised( me ) )
        {
            lowerHand( me );
        }
        else
        {
            ChannelDataEvent msg = ChannelDataEvent.getInstance(
                    this, JinxAddress.SERVER_ADDRESS, HandProtocol.RAISE_HAND );
            fireChannelData( msg );
        }
    }


    /**
     * Sends LOWER_HAND to the server with the target's short address as the payload, so the
     * message names whose hand to lower. A null target sends nothing.
     */
    void lowerHand( ClientInfo whom )
    {
        if ( whom == null )
        {
            return;
        }

        ChannelDataEvent msg = ChannelDataEvent.getInstance(
                this, JinxAddress.SERVER_ADDRESS, HandProtocol.LOWER_HAND );

        try
        {
            DataOutputStream str = msg.write();
            str.writeShort( whom.getAddress() );
            str.close();
        }
        catch ( Exception ex )
        {
            Debug.exception( this, "lowerHand", ex, true );
            msg.dispose();
            return;
        }

        fireChannelData( msg );
    }


    /**
     * Only the chair may send LOWER_ALL_HANDS; for anyone else this returns without sending.
     */
    void lowerAllHands()
    {
        if ( !ChairProtocol.getChair( getClientList() ).isMe() )
        {
            return;
        }

        ChannelDataEvent msg = ChannelDataEvent.getInstance(
                this, JinxAddress.SERVER_ADDRESS, HandProtocol.LOWER_ALL_HANDS );
        fireChannelData( msg );
    }


    /**
     * Refreshes the normal colours from UIManager so the current look and feel is used. It creates
     * the 500 ms timer on first use and starts it only when it is not running, so repeated raises
     * do not restart the blink.
     */
    private void flashOn()
    {
        flashBG[0] = UIManager.getColor( "Button.background" );
        flashFG[0] = UIManager.getColor( "Button.foreground" );

        if (hStatusTimer == null)
        {
            hStatusTimer = new Timer( 500, new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Starting from flashState 0, the first tick gives 1 (blue background, white
                    // text), and the next gives 0 (button colours).
                    flashState = 1 - flashState;
                    hStatus.setBackground( flashBG[flashState] );
                    hStatus.setForeground( flashFG[flashState] );
                }
            });
        }

        if (!hStatusTimer.isRunning())
        {
            hStatusTimer.start();
        }
    }


    /**
     * Stops the timer if one exists and is running, then forces flashState to 0 and paints the
     * normal colours, so the next flash begins by switching to the highlight.
     */
    final void flashOff()
    {
        flashBG[0] = UIManager.getColor( "Button.background" );
        flashFG[0] = UIManager.getColor( "Button.foreground" );

        if ((hStatusTimer != null) && hStatusTimer.isRunning())
        {
            hStatusTimer.stop();
        }

        flashState = 0;
        hStatus.setBackground( flashBG[0] );
        hStatus.setForeground( flashFG[0] );
    }


    /**
     * Picks one of three keys. For example, nHands 2 and nParticipants 5 formats handsRaisedStr
     * with (2, 5); 0 and 1 uses the singular participant key; 0 and 3 uses the plural key, as does
     * 0 and 0.
     */
    private void setStatusText( int nHands, int nParticipants )
    {
        if (nHands > 0)
        {
            hStatus.setText( i18n.getString( handsRaisedStr,
                    new Integer( nHands ), new Integer( nParticipants ) ) );
        }
        else if (nParticipants == 1)
        {
            hStatus.setText( i18n.getString( participantCountStr,
                    new Integer( nParticipants ) ) );
        }
        else
        {
            hStatus.setText( i18n.getString( participantsCountStr,
                    new Integer( nParticipants ) ) );
        }
    }


    /**
     * May be called on any thread. It logs the change when event debugging is on, then queues a
     * PropertyChangeUI so that every component update runs on the Swing thread.
     */
    @Override
    public void propertyChange( final PropertyChangeEvent e )
    {
        if ( GroupwareDebug.EVENTS.show() )
        {
            Debug.message( this, "onPropertyChange",
                    e.getPropertyName() + ": " +
                    e.getOldValue() + "->" + e.getNewValue() );
        }


        class PropertyChangeUI
                implements Runnable
        {
            PropertyChangeEvent e;

            public PropertyChangeUI( PropertyChangeEvent event )
            {
                e = event;
            }


            @Override
            public void run()
            {
                // The owning client is looked up from the event source; ci can be null, which only
                // the "hand.index" branch checks.
                short addr = getClientList().getPropertyOwner( e.getSource() );
                ClientInfo ci = getClientList().get( addr );
                String prop = e.getPropertyName();

                if ( prop.equals( "hand.count" ) )
                {
                    // The count is read back from the client list rather than from the event,
                    // defaulting to 0; at zero hands the flash is stopped, but only if a timer was
                    // ever created.
                    int nHands = getClientList().getProperty(
                            "hand.count", (short)0 );
                    int nParticipants = getClientList().getVisibleSize();

                    if ( (nHands == 0) && (hStatusTimer != null) )
                    {
                        flashOff();
                    }

                    setStatusText( nHands, nParticipants );
                }
                else if ( prop.equals( "hand.index" ) )
                {
                    // Null old or new values count as 0, and any index above 0 means raised. For
                    // example, 3 to 0 is a lowering, and 0 to 2 is a raising.
                    Short old = (Short)e.getOldValue();
                    Short value = (Short)e.getNewValue();

                    short from = (old == null) ? (short)0 : old.shortValue();
                    short to = (value == null) ? (short)0 : value.shortValue();
                    Chair chair = ChairProtocol.getChair( getClient() );

                    if ( ci == null )
                    {
                        return;
                    }

                    // A lowering changes only the local toggle and menu, and only when the hand
                    // was the user's own.
                    if ( (from > 0) && (to <= 0) ) // Hand was raised, now lowered
                    {
                        if ( ci == getClientList().getMyClient() )
                        {
                            raiseHand.setIcon( raiseIcon );
                            raiseHand.setSelected( false );
                            raiseHand.setToolTipText(
                                    i18n.getString( "HandBean.raiseTip" ) );
                            handMenu.setSelected( false );
                            handMenu.setToolTipText(
                                    i18n.getString( "HandBean.raiseTip" ) );
                        }
                    }
                    else if (
                            (from <= 0) && (to > 0) ) // Hand was lowered, now raised
                    {
                        // For any raising, the chair gets the flash and, if beepMenu is checked, a
                        // beep; this also covers the chair's own hand. Only afterwards does the
                        // own-hand check switch the toggle to the lower icon.
                        if ( chair.isMe() )
                        {
                            flashOn();

                            if ( beepMenu.isSelected() )
                            {
                                Alert.getInstance().beep();
                            }
                        }

                        if ( ci == getClientList().getMyClient() )
                        {
                            raiseHand.setIcon( lowerIcon );
                            raiseHand.setSelected( true );
                            raiseHand.setToolTipText(
                                    i18n.getString( "HandBean.lowerTip" ) );
                            handMenu.setSelected( true );
                            handMenu.setToolTipText(
                                    i18n.getString( "HandBean.lowerTip" ) );
                        }
                    }
                }
                else if ( prop.equals( "hand.notifyOnJoin" ) &&
                        e.getNewValue() instanceof Boolean )
                {
                    // Only Boolean values are applied, so any other value of this property is
                    // ignored.
                    setAutoRaise( (Boolean)e.getNewValue() );
                }
            }
        }

        Debug.swingInvokeLater( new PropertyChangeUI( e ) );
    }


    @Override
    public void onAddClient( ClientEvent event )
    {
        // Recomputes the status from the list's hand count and visible size on the Swing thread;
        // onRemoveClient below does the same.
        Debug.swingInvokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                ClientList clients = getClientList();
                int nHands = clients.getProperty( "hand.count", (short)0 );
                int nParticipants = clients.getVisibleSize();
                setStatusText( nHands, nParticipants );
            }
        } );
    }


    @Override
    public void onRemoveClient( ClientEvent event )
    {
        Debug.swingInvokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                ClientList clients = getClientList();
                int nHands = clients.getProperty( "hand.count", (short)0 );
                int nParticipants = clients.getVisibleSize();
                setStatusText( nHands, nParticipants );
            }
        } );
    }


    @Override
    public void channelStateChanged( ChannelEvent e )
    {
        // On DOWN, the channel reference is dropped and the UI is reset to the lowered, not-away
        // state and hidden. Any other state is treated as the channel being up.
        if ( e.getState() == ChannelEvent.DOWN )
        {
            channel = null;

            Debug.swingInvokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    hStatus.setText( "" );
                    flashOff();
                    raiseHand.setIcon( raiseIcon );
                    raiseHand.setSelected( false );
                    awayBtn.setSelected( false );
                    awayMenu.setSelected( false );
                    awayBtn.setToolTipText( i18n.getString( "HandBean.inToolTip" ) );
                    awayMenu.setToolTipText( i18n.getString( "HandBean.inToolTip" ) );
                    enableUI( false );
                }
            } );
        }
        else // Channel enabled
        {
            // The event source is taken to be the Channel; the UI work that follows is queued on
            // the Swing thread.
            channel = (Channel)e.getSource();

            Debug.swingInvokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // Playback is detected when the client's connection address equals
                    // RECORDER_ADDRESS; in playback the controls stay hidden and the status keys
                    // ending in 1 are chosen.
                    boolean playback = (getClient() != null) &&
                            ( ( (Connection)getClient() ).getAddress() == JinxAddress.RECORDER_ADDRESS );

                    enableUI( !playback );

                    /*
                     * Pick the status text resources depending on whether
                     * live or playback mode
                     */

                    if ( Platform.checkJREVersion( "1.4+" ) && !playback )
                    {
                        handsRaisedStr = "HandBean.nHandsRaised2";
                        participantCountStr = "HandBean.participantCount2";
                        participantsCountStr = "HandBean.participantsCount2";
                    }
                    else
                    {
                        handsRaisedStr = "HandBean.nHandsRaised1";
                        participantCountStr = "HandBean.participantCount1";
                        participantsCountStr = "HandBean.participantsCount1";
                    }

                    int nHands = clients.getProperty(
                            "hand.count", (short)0 );
                    int nParticipants = clients.getVisibleSize();
                    setStatusText( nHands, nParticipants );

                    // Auto-raise sends a fresh RAISE_HAND each time the channel comes up while
                    // raiseOnJoin is set.
                    if ( raiseOnJoin )
                    {
                        ChannelDataEvent msg = ChannelDataEvent.getInstance(
                                this, JinxAddress.SERVER_ADDRESS, HandProtocol.RAISE_HAND );
                        fireChannelData( msg );
                    }
                }
            } );
        }
    }


    /**
     * The raise button and the emoticon panel are hidden, not just disabled, when enabled is
     * false. The away button is shown only when a SteppedAwayAPI also exists.
     */
    void enableUI( boolean enabled )
    {
        raiseHand.setEnabled( enabled );
        raiseHand.setVisible( enabled );
        awayBtn.setEnabled( enabled && (awayAPI != null) );
        awayBtn.setVisible( enabled && (awayAPI != null) );
        awayMenu.setEnabled( enabled );

        confusedBtn.setEnabled( enabled );
        laughBtn.setEnabled( enabled );
        clapBtn.setEnabled( enabled );
        angryBtn.setEnabled( enabled );
        emotionPanel.setVisible( enabled );
    }


    void away_itemStateChanged( ItemEvent e )
    {
        // Don't handle changes if we don't have an API
        if ( awayAPI != null )
        {
            // When the user clicks awayBtn to SELECTED, the API is set to true and
            // awayMenu.setSelected(true) fires a second item event. That event returns at the
            // check below as long as the API reports the state just set.
            boolean newState = (e.getStateChange() == ItemEvent.SELECTED);

            // If the state hasn't changed don't bother to set the API, etc.
            if ( newState == awayAPI.isSteppedAway() )
            {
                return;
            }

            // Notify the API
            awayAPI.setSteppedAway( newState );

            // Adjust the UI as necessary
            if ( e.getSource() != awayBtn &&
                    awayBtn.isSelected() != newState )
            {
                awayBtn.setSelected( newState );
            }

            if ( e.getSource() != awayMenu &&
                    awayMenu.isSelected() != newState )
            {
                awayMenu.setSelected( newState );
            }

            if ( newState )
            {
                awayBtn.setToolTipText(
                        i18n.getString( "HandBean.awayToolTip" ) );
                awayMenu.setToolTipText(
                        i18n.getString( "HandBean.awayToolTip" ) );
            }
            else
            {
                awayBtn.setToolTipText(
                        i18n.getString( "HandBean.inToolTip" ) );
                awayMenu.setToolTipText(
                        i18n.getString( "HandBean.inToolTip" ) );
            }
        }
    }


    /**
     * A missing key gives "true", so beeping is on by default; Boolean.valueOf treats any text
     * other than "true", in any case, as false.
     */
    @Override
    public void restorePersistentProperties(
            Properties properties, String prefix )
    {

        String beep = properties.getProperty(
                prefix + ".beepOnHandRaise", "true" );

        beepMenu.setSelected( Boolean.valueOf( beep ) );
    }


    @Override
    public void savePersistentProperties(
            Properties properties, String prefix )
    {

        // Written as literal "true" or "false" under the same prefix + ".beepOnHandRaise" key that
        // restorePersistentProperties reads.
        properties.put( prefix + ".beepOnHandRaise",
                beepMenu.isSelected() ? "true" : "false" );
    }


    /**
     * Sets whether the hand is raised automatically on joining and updates
     * both auto-raise menu items.
     *
     * @param autoRaise
     */
    public void setAutoRaise( final boolean autoRaise )
    {
        raiseOnJoin = autoRaise;

        // The flag changes at once on the caller's thread, while the two menu items are updated
        // later on the Swing thread. setSelected fires no action event, so this does not republish
        // "hand.notifyOnJoin".
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                raiseCheckbox.setSelected( autoRaise );
                raiseMenuItem.setSelected( autoRaise );
            }
        } );
    }


    /**
     * Converts a string name of a class into a class with exception unrolling.
     */
    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException e )
        {
            // Turning the checked exception into an Error lets this method sit inside the static
            // field initializer expressions that use it.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }


    //===============
    // INNER CLASSES
    //===============

    class EmotionListener
            implements ActionListener
    {
        /**
         * One-character code written as the user's "hand.emotion" property when this listener
         * fires.
         */
        char which;

        public EmotionListener( char which )
        {
            this.which = which;
        }


        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Does nothing when the local client is not yet in the list; otherwise it publishes
            // the emoticon code at once.
            ClientInfo me = getClientList().getMyClient();

            if ( me == null )
            {
                return;
            }

            me.setProperty( "hand.emotion", which );

            // One timer is shared by all four emoticons, so only one reset is pending at any time.
            if ( emotionTimer == null )
            {
                emotionTimer = new LightweightTimer(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ClientInfo me =
                                        getClientList().getMyClient();

                                if ( me != null )
                                {
                                    me.setProperty(
                                            "hand.emotion", ' ' );
                                }
                            }
                        } );
            }

            // Each click calls scheduleIn(5000) on the shared timer, whose task sets
            // "hand.emotion" back to a space for whoever is the local client at that moment.
            emotionTimer.scheduleIn( 5000 );
        }
    }
}
