/*
 * Connects the hand-raise bean to the host application and keeps its menus, status button and user
 * column in step with the client list. configure(Client, Frame) must run first: it builds the
 * HandBean, registers the HandInfoColumn on the bean's channel and subscribes to the list's
 * "hand.count" and "chair" properties. propertyChange then treats "hand.count" appearing (old
 * value null) as the service starting and its removal (new value null) as it stopping, adding or
 * removing interface items. Each numeric count updates the status button text and starts or stops
 * its icon flashing. The button's popup is rebuilt on each gesture, listing up to ten raised hands
 * in raise order.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ShortList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Primary container class for the hand module.
 */
public class HandModule
        extends ModuleAdapter
        implements PropertyChangeListener
{
    /**
     * Stays null unless configure(Client, Frame) has run.
     */
    private ParticipantInfoColumn col = null;

    I18n i18n = new I18n(this);
    private boolean away = false;
    /**
     * Set true when "hand.count" first appears and false when it is removed; the "chair" branch
     * reads it so chair-only items are shown only while the service exists.
     */
    private boolean hasService = false;
    private ImageIcon statusIcon;
    private ImageIcon statusActiveIcon;
    private ImageIcon statusAlarmIcon;
    /**
     * Its text carries the current hand count, and its icon alternates between the active and
     * alarm icons while the flasher runs.
     */
    private JButton auxStatus = new JButton();
    JPopupMenu auxPopupMenu = new JPopupMenu();
    private Client client = null;
    private LightweightTimer flasher = null;

    {
        statusIcon = i18n.getIcon("HandModule.auxStatusIcon");
        statusActiveIcon = i18n.getIcon("HandModule.auxStatusActiveIcon");
        statusAlarmIcon = i18n.getIcon("HandModule.auxStatusAlarmIcon");
    }

    /**
     * Constructor sets module type, and establishes module title.
     */
    public HandModule()
    {
        super("Hand");

        // Register this component with the version service.
        VersionManager.getInstance().registerComponent(this);

        registerModuleType(2);
        registerTitleAndMnemonic(i18n.getString("HandModule.title"));

        // Swaps only between the active and alarm icons; once the plain status icon has been
        // restored, a late tick leaves it unchanged rather than restarting the flash.
        Runnable flasherAction = new Runnable()
        {
            public void run()
            {
                if (auxStatus.getIcon() == statusActiveIcon)
                {
                    auxStatus.setIcon(statusAlarmIcon);
                }
                else if (auxStatus.getIcon() == statusAlarmIcon)
                {
                    auxStatus.setIcon(statusActiveIcon);
                }
            }
        };
        // Not scheduled here; propertyChange starts it on a positive hand count and cancels it on
        // zero.
        flasher = new LightweightTimer((byte)2, flasherAction);

        auxStatus.setToolTipText(i18n.getString("HandModule.auxStatusTip"));
        auxStatus.setIcon(statusIcon);
        auxStatus.setText("0");
        // The gap setter is looked up reflectively and any failure is ignored, so the button just
        // keeps its default gap.
        if (Platform.checkJavaVersion("1.4+"))
        {
            // Remove the gap between the icon and the count text
            try
            {
                Method setGap = auxStatus.getClass().getMethod("setIconTextGap",
                    new Class[] { Integer.TYPE });
                setGap.invoke(auxStatus, new Object[] { new Integer(0) });
            }
            catch (Throwable ignore) { }
        }

        // A click acknowledges the raised hands by stopping the flash and restoring the plain
        // icon, leaving the count text alone; flashing resumes only on the next positive
        // "hand.count" change.
        auxStatus.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                flasher.cancel();
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        auxStatus.setIcon(statusIcon);
                    }
                });
            }
        });

        auxStatus.addMouseListener(new PopupGestureHandler(auxPopupMenu)
        {
            // Rebuilds the menu from scratch on every gesture; returning false keeps the menu
            // hidden when no hand entries were found.
            protected boolean prepareToShow(MouseEvent me)
            {
                boolean showMenu = false;

                auxPopupMenu.removeAll();
                int count = getBean().getClientList().getProperty("hand.count", (short)0);

                if (count > 0)
                {

                    // don't allow more than 10 entries in the menu
                    if (count > 10)
                    {
                        count = 10;
                    }

                    // Slots are indexed by hand.index minus one, so entries come out in raise
                    // order whatever order the group iterates in; e.g. a client with index 3 lands
                    // in slot 2. With count capped at 10, index 11 or higher is dropped, and two
                    // clients sharing an index leave only the later one.
                    final JMenu[] itemList = new JMenu[count];

                    for (Iterator it = getBean().getClientList().getMyGroup().iterator(); it.hasNext();)
                    {
                        final ClientInfo ci = (ClientInfo)it.next();

                        if ( !ci.isVisible())
                        {
                            continue;
                        }

                        // A client without a hand index defaults to 0, giving -1, which the range
                        // check below skips.
                        int ix = ci.getProperty("hand.index", (short)0) - 1;

                        if ((ix >= 0) && (ix < count))
                        {
                            JMenu submenu = new JMenu(i18n.getString("HandModule.auxPopupMenuItem",
                                ci.getDisplayName(),
                                ShortList.get((short)(ix+1))));
                            JMenuItem subitem = new JMenuItem(i18n.getString("HandModule.auxLowerMenu"));

                            subitem.addActionListener(new ActionListener()
                            {
                                public void actionPerformed(ActionEvent ev)
                                {
                                    ((HandBean)getBean()).lowerHand(ci);
                                }
                            });

                            submenu.add(subitem);
                            itemList[ix] = submenu;
                        }
                    }

                    // The chair gets a "lower all" entry and separator above the list; this alone
                    // does not set showMenu, so with no hand entries the menu still stays hidden.
                    if (ChairProtocol.getChair(getBean().getClientList()).isMe())
                    {
                        JMenuItem lowerAll = auxPopupMenu.add(i18n.getString("HandModule.auxMenuLowerAll"));
                        lowerAll.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent ev)
                            {
                                ((HandBean)getBean()).lowerAllHands();
                            }
                        });

                        auxPopupMenu.addSeparator();
                    }

                    // Empty slots are skipped, so gaps in the index sequence produce no blank
                    // entries.
                    for (int ix=0; ix<itemList.length; ix++)
                    {
                        if (itemList[ix] != null)
                        {
                            auxPopupMenu.add(itemList[ix]);
                            showMenu = true;
                        }
                    }
                }
                return (showMenu);
            }
        });
    }

    /**
     * Configures the module to act as a bean.
     */
    @Override
    public void configure()
    {
        setBean(new HandBean());
    }

    /**
     * Configures this module to act as the instantiable version of a hand
     * raise and attention controls  module.
     *
     * @param client    the user client information and control mechanism
     * @param top       the top level frame
     */
    @Override
    @SuppressWarnings("unchecked")
    public void configure(Client client, Frame top)
    {
        // The bean receives the frame and client before it is installed, and the column is built
        // on the bean's channel so its click messages go through that channel.
        HandBean hand = new HandBean();

        hand.setAppFrame(top);
        hand.setClient(client);
        setBean(hand);

        this.client = client;
        col = new HandInfoColumn(hand.getChannel());

        registerUserInfoColumn(col, false);

        // These two subscriptions are what drive propertyChange below; until "hand.count" appears
        // nothing is added to the interface.
        client.getClientList().addPropertyChangeListener("hand.count", this);
        client.getClientList().addPropertyChangeListener("chair", this);
    }

    /**
     * Lifecycle Start method. Starts the hand bean.
     *
     */
    @Override
    public void start()
    {
        // Assumes configure has installed a HandBean; the cast fails for any other bean.
        HandBean hand = (HandBean)getBean();

        hand.start();
    }

    /**
     * Called when the hand count or chair property of the client list changes
     * to set the state of the menu items and the status button.
     *
     * @param e     the event describing the property change
     */
    @SuppressWarnings("unchecked")
    public void propertyChange(PropertyChangeEvent e)
    {
        // Any of the bean's menu items may be null; each is guarded before add or remove, except
        // the beep item and the status button, which are always passed.
        HandBean hb = (HandBean)getBean();
        JMenuItem hm = hb.getRaiseHandMenu();
        JMenuItem am = hb.getAwayMenu();
        JMenuItem ar = hb.getAutoRaiseMenu();
        JMenuItem rb = hb.getBeepMenu();
        JMenu em = hb.getEmoticonMenu();
        Chair chair = ChairProtocol.getChair(getBean().getClientList());

        // A null old value marks the service appearing; a null new value marks it going away.
        if (e.getPropertyName().equals("hand.count"))
        {
            if (e.getOldValue() == null)
            {
                hasService = true;
                setColumnVisible(true);
                setVisible(true);

                // A client at address 1 gets none of the raise, emoticon, away or auto-raise
                // items, only the chair items below.
                if (client.getAddress() != 1)
                {
                    if (hm != null)
                    {
                        app.addInterfaceItem(this, 1, 8, hm);
                    }
                    if (em != null)
                    {
                        app.addInterfaceItem(this, 1, 8, em);
                    }
                    if (am != null)
                    {
                        app.addInterfaceItem(this, 1, 8, am);
                    }
                    if (chair.isMe() && ar != null)
                    {
                        app.addInterfaceItem(this, 1, 3, ar);
                    }
                }

                // Chair-only items are added just when this client is chair at the moment the
                // service appears; later chair changes only toggle their visibility in the "chair"
                // branch.
                if (chair.isMe())
                {
                    // the auxStatus button and the rb checkbox should be added only when I am the chair
                    app.addInterfaceItem(this, 5, 2, auxStatus);
                    app.addInterfaceItem(this, 1, 3, rb);
                }
            }
            else if (e.getNewValue() == null)
            {
                // On removal every item is removed whatever the chair state, since removal does
                // not depend on who added them.
                hasService = false;
                setColumnVisible(false);
                setVisible(false);

                if (hm != null)
                {
                    app.removeInterfaceItem(this, 1, 8, hm);
                }
                if (em != null)
                {
                    app.removeInterfaceItem(this, 1, 8, em);
                }
                if (am != null)
                {
                    app.removeInterfaceItem(this, 1, 8, am);
                }
                if (ar != null)
                {
                    app.removeInterfaceItem(this, 1, 3, ar);
                }

                app.removeInterfaceItem(this, 5, 2, auxStatus);
                app.removeInterfaceItem(this, 1, 3, rb);
            }

            // The instanceof test also rejects null. E.g. a change from 0 to 2 sets the text to
            // "2", shows the active icon and flashes every 1000 ms; a change back to 0 cancels the
            // timer and restores the plain icon.
            if ((e.getNewValue() != null) && (e.getNewValue() instanceof Number))
            {
                int newValue = ((Number)e.getNewValue()).intValue();

                auxStatus.setText("" + newValue);

                if (newValue > 0)
                {
                    // Icon changes are handed to Debug.swingInvokeLater rather than applied
                    // directly to the button here.
                    Debug.swingInvokeLater(new Runnable()
                    {
                        public void run()
                        {
                            auxStatus.setIcon(statusActiveIcon);
                        }
                    });
                    flasher.scheduleEvery(1000);
                }
                else
                {
                    // Cancelling before the deferred reset means no further ticks are scheduled,
                    // and any tick that still runs sees the plain icon and changes nothing.
                    flasher.cancel();
                    Debug.swingInvokeLater(new Runnable()
                    {
                        public void run()
                        {
                            auxStatus.setIcon(statusIcon);
                        }
                    });
                }
            }
        }
        else if (e.getPropertyName().equals("chair"))
        {
            // Auto-raise needs its item to exist, while the status button and beep item only need
            // the service and the chair role.
            boolean showAutoRaise = (hasService && chair.isMe() && (ar != null));
            boolean showAuxStatus = hasService && chair.isMe();

            app.setInterfaceItemVisible(this, 1, 3,
                ar, showAutoRaise);

            // The auxStatus button depends on the hand raise service and the chair status
            app.setInterfaceItemVisible(this, 5, 2,
                auxStatus, showAuxStatus);
            app.setInterfaceItemVisible(this, 1, 3,
                rb, showAuxStatus);
        }
    }
}
