/*
 * Installs a HandBean, adds a HandInfoColumn to the participant list and builds a status button
 * that shows how many hands are raised. The room hand-count property drives it. When the property
 * first appears (old value null), the column, the menu items and the chair's button are added.
 * When it goes away (new value null), they are removed. Each numeric value sets the button text
 * and starts or stops a one-second timer that alternates the button's icons. Changes to "chair"
 * then show or hide the chair-only items. configure(Client, Frame) must run before these events
 * arrive, because it sets client, the column and the listeners.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ShortList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.VersionManager;
import java.util.Iterator;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Module that shows raised hands in the participant list and adds the hand
 * menu items and the hand status button.
 *
 */
public class HandModule
	extends ModuleAdapter
	implements PropertyChangeListener
{
	private ParticipantInfoColumn col = null;
	I18n i18n = new I18n(this);

	private boolean away = false;
	/**
	 * Set when the count property first appears and cleared when it is removed; chair changes use
	 * it so chair-only items stay hidden while the service is absent.
	 */
	private boolean hasService = false;	// true if the hand module is used

	private ImageIcon statusIcon = i18n.getIcon("HandModule.auxStatusIcon");
	private ImageIcon statusActiveIcon =
		i18n.getIcon("HandModule.auxStatusActiveIcon");
	private ImageIcon statusAlarmIcon =
		i18n.getIcon("HandModule.auxStatusAlarmIcon");
	/**
	 * Its text holds the current raised-hand count, and its icon is one of the three icons above.
	 */
	private JButton auxStatus = new JButton();
	JPopupMenu auxPopupMenu = new JPopupMenu();

	private Client client = null;
	private LightweightTimer flasher = null;

	public HandModule()
	{
		super("Hand");
		VersionManager.getInstance().registerComponent(this);
		registerModuleType(ModularApp.MOD_PARTICIPANT);
		registerTitleAndMnemonic(i18n.getString("HandModule.title"));

		// Toggles only between the active and alarm icons; while the plain status icon is showing
		// (after a click or a zero count), a timer tick changes nothing.
		Runnable flasherAction = new Runnable() {
            public void run()
            {
                /*
                 * Alternate between the active and alarm icons while hands
                 * are raised. Clicking the status button stops the flashing.
                 */

                if (auxStatus.getIcon() == statusActiveIcon) {
                    auxStatus.setIcon(statusAlarmIcon);
                } else if (auxStatus.getIcon() == statusAlarmIcon) {
                    auxStatus.setIcon(statusActiveIcon);
                }
            }
		};

		flasher = new LightweightTimer(LightweightTimer.CONTEXT_SWING, flasherAction);

		/*
		 * When the aux status button is pressed, we should stop the timer
		 * and revert back to the default icon, if necessary
		 */

		auxStatus.setToolTipText(i18n.getString("HandModule.auxStatusTip"));
		auxStatus.setIcon(statusIcon);
		auxStatus.setText("0");

		// setIconTextGap is called through reflection so the class still loads on runtimes that
		// lack the method; a gap of 0 puts the count text right against the icon, and any failure
		// keeps the default gap.
		if (Platform.checkJavaVersion("1.4+"))
		{
			try
			{
				Method method = auxStatus.getClass().getMethod(
					"setIconTextGap",
					new Class [] { int.class });
				method.invoke(auxStatus, new Object [] { new Integer(0) });
			}
			catch (Throwable t) { /* Don't really care */ }
		}

		auxStatus.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Only the flashing stops and the icon returns to plain; the count text is
				// untouched, and the next positive count restarts the flashing.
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

		/*
		 * Create a popup menu that will let the user lower
		 * existing hands.
		 */

		auxStatus.addMouseListener(new PopupGestureHandler(auxPopupMenu)
		{
			protected boolean prepareToShow(MouseEvent me)
			{
				boolean showMenu = false;

				auxPopupMenu.removeAll();

				// A missing count property reads as 0, which leaves the menu empty.
				int count = getBean().getClientList().getProperty(
					HandProtocol.COUNT_PROPERTY, (short)0);

				if (count > 0)
				{
					// At most ten entries are built; a hand whose index is above ten is not
					// listed.
					if (count > 10)
					{
						count = 10;
					}

					JMenu [] itemList = new JMenu [count];

					Iterator it = getBean().getClientList().getMyGroup().iterator();
					while (it.hasNext())
					{
						final ClientInfo ci = (ClientInfo)it.next();

						if (!ci.isVisible())
						{
							continue;
						}

						// Participation indexes start at 1 and NONE (0) means no hand, so index 3
						// fills slot 2 and a lowered hand gives -1 and is skipped.
						int ix = ci.getProperty(HandProtocol.PROPERTY,
							HandProtocol.NONE) - 1;

						if (ix < 0 || ix >= count)
						{
							continue;
						}

						JMenu submenu = new JMenu(
							i18n.getString("HandModule.auxPopupMenuItem",
							ci.getDisplayName(), ShortList.get((short)(ix + 1))));

						JMenuItem subitem = new JMenuItem(
							i18n.getString("HandModule.auxLowerMenu"));

						subitem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								((HandBean)getBean()).lowerHand(ci);
							}
						});

						submenu.add(subitem);

						// Slotting by index lists hands in raise order whatever order the group
						// iterates in; if two clients share an index, the later one replaces the
						// earlier.
						itemList[ix] = submenu;
					}

					boolean amChair =
						ChairProtocol.getChair(getBean().getClientList()).isMe();

					// Only the chair gets the lower-all item, placed above a separator and ahead
					// of the individual hands.
					if (amChair)
					{
						JMenuItem lowerAll = auxPopupMenu.add(
							i18n.getString("HandModule.auxMenuLowerAll"));

						lowerAll.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								((HandBean)getBean()).lowerAllHands();
							}
						});

						auxPopupMenu.addSeparator();
					}

					for (int ix = 0; ix < itemList.length; ix++)
					{
						// Slots left empty by hidden clients or clients outside my group are
						// skipped; showMenu becomes true only when at least one hand is listed, so
						// the lower-all item never appears alone.
						if (itemList[ix] != null)
						{
							auxPopupMenu.add(itemList[ix]);
							showMenu = true;
						}
					}
				}

				return showMenu;
			}
		});
	}

	public void configure()
	{
		setBean(new HandBean());
	}

	/**
	 * The bean gets its frame and client before setBean, and the column takes the bean's channel,
	 * so lowering requests from column clicks go through that same channel.
	 */
	public void configure(Client client, Frame top)
	{
		HandBean hand = new HandBean();
		hand.setAppFrame(top);
		hand.setClient(client);

		setBean(hand);
		this.client = client;

		col = new HandInfoColumn(hand.getChannel());
		registerUserInfoColumn(col, false);
		client.getClientList().addPropertyChangeListener(
			HandProtocol.COUNT_PROPERTY, this);
		client.getClientList().addPropertyChangeListener(
			"chair", this);
	}


	public void start()
	{
		HandBean hand = (HandBean)getBean();
		hand.start();
	}

	public void propertyChange (PropertyChangeEvent e)
	{
		HandBean hb = (HandBean)getBean();
		JMenuItem hm = hb.getRaiseHandMenu();
		JMenuItem am = hb.getAwayMenu();
		JMenuItem ar = hb.getAutoRaiseMenu();
		JMenuItem rb = hb.getBeepMenu();
		JMenu em = hb.getEmoticonMenu();
		Chair chair = ChairProtocol.getChair(getBean().getClientList());

		if (e.getPropertyName().equals(HandProtocol.COUNT_PROPERTY))
		{
			// An old value of null means the count has just appeared, so the hand service is
			// present in this room.
			if (e.getOldValue() == null)
			{
				hasService = true;
				setColumnVisible(true);
				setVisible(true);

				// A client at the recorder address gets none of the session or auto-raise menu
				// items.
				if (client.getAddress() != JinxAddress.RECORDER_ADDRESS)
				{
					if (hm != null)
					{
						app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, hm);
					}

					if (em != null)
					{
						app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, em);
					}

					if (am != null)
					{
						app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, am);
					}

					if (chair.isMe() && ar != null)
					{
						app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, ar);
					}
				}

				// The status button and the beep menu item are added only for the chair.
				if (chair.isMe())
				{
					app.addInterfaceItem(this, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxStatus);

					app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, rb);
				}
			} else if (e.getNewValue() == null)
			{
				hasService = false;
				setColumnVisible(false);
				setVisible(false);

				if (hm != null)
					app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, hm);

				if (em != null)
					app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, em);

				if (am != null)
					app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_SESSION_ACTION_ITEM, am);

				if (ar != null)
					app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, ar);

				app.removeInterfaceItem(this, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxStatus);

				app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, rb);
			}

			// This runs both when the property first appears and on every later change. A positive
			// count queues the active icon on the Swing thread and schedules the timer every 1000
			// ms, so the flasher alternates icons once that icon is set. A count of zero cancels
			// the timer and restores the plain icon.
			if (e.getNewValue() != null && e.getNewValue() instanceof Number)
			{
				int newValue = ((Number)e.getNewValue()).intValue();

				auxStatus.setText(newValue + "");

				if (newValue > 0)
				{
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							auxStatus.setIcon(statusActiveIcon);
						}
					});
					flasher.scheduleEvery(1000);
				} else {
					flasher.cancel();
					Debug.swingInvokeLater(new Runnable() {
						public void run() {
							auxStatus.setIcon(statusIcon);
						}
					});
				}
			}
		} else if (e.getPropertyName().equals("chair"))
		{
			// After a chair change, the chair-only items are visible only while the service is
			// present and the local user is the chair.
			boolean showAutoRaise = hasService && chair.isMe() && ar != null;
			boolean showAuxStatus = hasService && chair.isMe();

			app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, ar, showAutoRaise);

			app.setInterfaceItemVisible(this, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxStatus, showAuxStatus);

			app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, rb, showAuxStatus);
		}
	}
}
