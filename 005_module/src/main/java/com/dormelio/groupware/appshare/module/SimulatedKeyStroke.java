package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.KeyConfigPanel;
import com.dormelio.gui.KeyManagerPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * The class <code>SimulatedKeyStroke</code> defines the attributes of a
 * keystroke to be simulated to shared applications: the keystroke to
 * send, an optional trigger keystroke and the target host type.
 */
public class SimulatedKeyStroke implements Cloneable
{
	/**
	 * These values index HOST_NAMES and HOST_LOCAL_NAMES, so the array order must match. The host
	 * combo box lists Windows, Mac and X11 in that order, so its index plus one gives the host
	 * type. For example, index 1 (Mac) gives HOST_MAC (2).
	 */
	public static final int		HOST_ALL = 0;
	public static final int		HOST_WIN = 1;
	public static final int		HOST_MAC = 2;
	public static final int		HOST_X11 = 3;


	/** Resource backend */
	static I18n i18n = new I18n(SimulatedKeyStroke.keyStrokeClass == null ? (keyStrokeClass = classForName("com.dormelio.groupware.appshare.module.SimulatedKeyStroke")) : SimulatedKeyStroke.keyStrokeClass);

	/** Host key target names */
	private static final String []	HOST_NAMES = {
		"All",
		"Win",
		"Mac",
		"X11",
	};

	/** Host key localized target names */
	private static final String []	HOST_LOCAL_NAMES = {
		null,
		i18n.getString("SimulatedKeyStroke.hostWindows"),
		i18n.getString("SimulatedKeyStroke.hostMac"),
		i18n.getString("SimulatedKeyStroke.hostX11"),
	};

	/**
	 * A sendCode of 0 marks the keystroke as invalid, and a triggerCode of 0 means no trigger. The
	 * modifier fields are not consulted for either test.
	 */
	private int						sendCode = 0;		// keystroke to send
	private int						sendMods = 0;		// ... and it's modifiers
	private int						triggerCode = 0;	// remote (trigger) key match
	private int						triggerMods = 0;	// ... and it's modifiers
	private int						hostType = 0;		// receive host

	/** Cached class reference used to create the resource backend */
	static Class					keyStrokeClass;


	/**
	 * Creates an invalid keystroke.  Setting a valid keystroke is done
	 * via the {@link #showConfigureDialog} or {@link #decodeProperty}
	 * methods below.
	 */
	public SimulatedKeyStroke()
	{
		// keystroke code and modifiers are initialized to 0
	}


	/**
	 * Creates a keystroke to simulate to virtual applications with the
	 * specified <code>keyCode</code> and <code>modifiers</code>.
	 *
	 * @param keyCode an <code>int</code> specifying a virtual keycode.
	 * @param modifiers an <code>int</code> bit mask of keystroke
	 *                  modifiers.
	 */
	public SimulatedKeyStroke(int keyCode, int modifiers)
	{
		sendCode = keyCode;
		sendMods = modifiers;
	}


	/**
	 * Creates a keystroke to simulate to virtual applications with the
	 * specified <code>keyCode</code> and <code>modifiers</code> and
	 * receiving host type.
	 *
	 * @param keyCode an <code>int</code> specifying a virtual keycode.
	 * @param modifiers an <code>int</code> bit mask of keystroke
	 *                  modifiers.
	 * @param hostType an <code>int</code> indicating whether to deliver
	 *                 to all receivers or only to a specific host type
	 *                 (ie 0=all).
	 */
	public SimulatedKeyStroke(int keyCode, int modifiers, int hostType)
	{
		this(keyCode, modifiers);
		this.hostType = hostType;
	}


	/**
	 * Creates a keystroke to simulate to virtual applications with the
	 * specified <code>keyCode</code> and <code>modifiers</code> and
	 * receiving host type.
	 *
	 * @param sendCode an <code>int</code> specifying a virtual keycode
	 *                 to send.
	 * @param sendMods an <code>int</code> bit mask of keystroke
	 *                 modifiers to send.
	 * @param trigCode an <code>int</code> specifying a keycode to
	 *                 match for transmission.
	 * @param trigMods an <code>int</code> bit mask of keystroke
	 *                 modifiers to match.
	 * @param hostType an <code>int</code> indicating whether to deliver
	 *                 to all receivers or only to a specific host type
	 *                 (ie 0=all).
	 */
	public SimulatedKeyStroke(int sendCode, int sendMods,
							  int trigCode, int trigMods,
							  int hostType)
	{
		this(sendCode, sendMods, hostType);
		triggerCode = trigCode;
		triggerMods = trigMods;
	}


	/**
	 * Builds a new instance instead of calling super.clone(), so any field added to this class
	 * must also be passed here or clones will lose it.
	 */
	public Object clone()
	{
		return(new SimulatedKeyStroke(sendCode, sendMods, triggerCode, triggerMods, hostType));
	}


	/**
	 * Determines if this object contains a valid keystroke.
	 *
	 * @return true if a keystroke is defined; otherwise false.
	 */
	public boolean isValid()
	{
		// Validity depends only on sendCode, so a keystroke with modifiers but code 0 is still
		// invalid.
		return(sendCode != 0);
	}


	/**
	 * Obtains the keystroke code to simulate.
	 *
	 * @return an <code>int</code> containing the previously specified
	 *         keystroke code to simulate or 0 if no keystroke code is
	 *         defined.
	 */
	public int getKeyCode()
	{
		return(sendCode);
	}


	/**
	 * Obtains the keystroke modifiers to simulate.
	 *
	 * @return an <code>int</code> containing the previously specified
	 *         keystroke modifiers to simulate or 0 if no keystroke code
	 *         is defined.
	 */
	public int getKeyModifiers()
	{
		return(sendMods);
	}


	/**
	 * Returns the keystroke as represented by a String
	 *
	 * @return the keystroke as a String.
	 */
	public String getKeystroke()
	{
		return (Platform.getKeystrokeText(sendCode, sendMods));
	}


	/**
	 * Defines the keystroke that must be received from the instructor
	 * before this keystroke will be simulated to virtual applications.
	 *
	 * @param keyCode an <code>int</code> specifying a previously
	 *                received instructor keycode.
	 * @param modifiers an <code>int</code> bit mask of previously
	 *                  received instructor keystroke modifiers.
	 */
	public void setTriggerKey(int keyCode, int modifiers)
	{
		triggerCode = keyCode;
		triggerMods = modifiers;
	}


	/**
	 * Undefines the trigger key.
	 */
	public void clearTriggerKey()
	{
		triggerCode = 0;
		triggerMods = 0;
	}


	/**
	 * Obtains the keystroke code that must be received from the
	 * instructor before this keystroke will be simulated to virtual
	 * applications.
	 *
	 * @return an <code>int</code> containing the previously specified
	 *         keystroke code to monitor or 0 if no keystroke code
	 *         matching is in effect.
	 */
	public int getTriggerKeyCode()
	{
		return(triggerCode);
	}


	/**
	 * Obtains the keystroke modifiers that must be received from the
	 * instructor before this keystroke will be simulated to virtual
	 * applications.
	 *
	 * @return an <code>int</code> containing the previously specified
	 *         keystroke modifiers to monitor or 0 if no keystroke code
	 *         matching is in effect.
	 */
	public int getTriggerKeyModifiers()
	{
		return(triggerMods);
	}


	/**
	 * Obtains the trigger keystroke as text for display.
	 *
	 * @return a string describing the trigger keystroke or an empty
	 *         string if no trigger key is defined.
	 */
	public String getTriggerKeyText()
	{
		return(isTriggerKeyDefined() ? Platform.getKeystrokeText(triggerCode, triggerMods) : "");
	}


	/**
	 * Obtains the trigger keystroke as a <code>KeyStroke</code>.
	 *
	 * @return a reference to the keystroke sequence that triggers this
	 *         operation or <code>null</code> if no trigger key is
	 *         defined.
	 */
	public KeyStroke getTriggerKeyStroke()
	{
		return(isTriggerKeyDefined() ? KeyStroke.getKeyStroke(triggerCode, triggerMods) : null);
	}


	/**
	 * Determines if this object contains a valid instructor keystroke.
	 *
	 * @return true if an instructor keystroke is defined; otherwise
	 *         false to ignore instructor keystrokes.
	 */
	public boolean isTriggerKeyDefined()
	{
		return(triggerCode != 0);
	}


	/**
	 * Obtains the host type where the keystroke is to be simulated.
	 *
	 * @return one of the <code>HOST_</code> constants; {@link #HOST_ALL}
	 *         if the keystroke is delivered to all hosts.
	 */
	public int getHostType()
	{
		return(hostType);
	}


	/**
	 * Obtains the non-localized name of the host type where the
	 * keystroke is to be simulated.
	 *
	 * @return the host type name or an empty string if the host type
	 *         is unknown.
	 */
	private String getHostName()
	{
		String name = "";

		if ((hostType >= 0) &&
			(hostType < HOST_NAMES.length))
		{
			name = HOST_NAMES[hostType];
		}

		return(name);
	}


	/**
	 * Obtains the host type name of the host type where the keystroke
	 * is to be simulated.
	 *
	 * <p>Note: This method should not be used for formal host
	 *          recognition operations since it uses a localized name.</p>
	 *
	 * @return The host type name of where to simulate the keystroke.
	 */
	final String getHostLocalName()
	{
		// Returns null for HOST_ALL because HOST_LOCAL_NAMES[0] is null, and also for out-of-range
		// types. KeyEntry relies on that null to omit the host suffix.
		String name = null;

		if ((hostType >= 0) &&
			(hostType < HOST_LOCAL_NAMES.length))
		{
			name = HOST_LOCAL_NAMES[hostType];
		}

		return(name);
	}


	/**
	 * Encodes this keystroke as a property to be saved.
	 *
	 * @return a string encoded version of this keystroke.
	 */
	public String encodeProperty()
	{
		// An out-of-range host type is written as "?". No host name matches "?", so decodeProperty
		// reads it back as HOST_ALL.
		String hostName = ((hostType >= 0) && (hostType < HOST_NAMES.length))
			? HOST_NAMES[hostType] : "?";

		// The result is five fields separated by '|'. For example, send 65 with mods 2, no trigger
		// and host Mac encodes as "65|2|0|0|Mac".
		return(sendCode+"|"+sendMods+"|"+triggerCode+"|"+triggerMods+"|"+hostName);
	}


	/**
	 * Decodes this keystroke from a property saved.
	 *
	 * @param property the string encoded version of this keystroke.
	 *
	 * @throws NumberFormatException if <var>property</var> does not
	 *           contain a proper encoded keystroke.
	 */
	public void decodeProperty(String property)
		throws NumberFormatException
	{
		// Resets every field first. If parsing fails partway, fields parsed before the failure
		// keep their new values and the rest stay 0.
		triggerCode = sendCode = 0;
		triggerMods = sendMods = 0;
		hostType = 0;

		StringTokenizer st = new StringTokenizer(property, "|");
		sendCode = Integer.parseInt(st.nextToken());
		sendMods = Integer.parseInt(st.nextToken());
		triggerCode = Integer.parseInt(st.nextToken());
		triggerMods = Integer.parseInt(st.nextToken());

		String hostName = st.nextToken();

		// Host names match case-insensitively. An unrecognised name leaves hostType at HOST_ALL,
		// and any tokens after the fifth are ignored.
		for (int ix = 0; ix < HOST_NAMES.length; ++ix)
		{
			if (hostName.equalsIgnoreCase(HOST_NAMES[ix]))
			{
				hostType = ix;
				break;
			}
		}
	}


	/**
	 * Returns a description of the configured keystrokes.
	 *
	 * @return an informational string describing this object.
	 */
	public String toString()
	{
		StringBuffer string = new StringBuffer(32);

		string.append(getClass().getName()+" key="+getKeySequence(sendCode, sendMods));

		if (isTriggerKeyDefined())
		{
			string.append(" trigger="+getKeySequence(triggerCode, triggerMods));
		}

		// The host is omitted for HOST_ALL, matching the default.
		if (hostType != 0)
		{
			String hostName = ((hostType >= 0) && (hostType < HOST_NAMES.length))
				? HOST_NAMES[hostType] : "?";

			string.append(" host="+hostName);
		}

		return(string.toString());
	}


	/**
	 * Obtains a keystroke sequence as a string.  This string combines
	 * the text from {@link KeyEvent#getKeyModifiersText} with the text
	 * from {@link KeyEvent#getKeyText} for the specified keystroke.
	 *
	 * @param code an <code>int</code> keystroke code.
	 * @param mods an <code>int</code> modifier bit mask.
	 *
	 * @return a string describing the specified keystroke sequence.
	 */
	private String getKeySequence(int code, int mods)
	{
		StringBuffer sequence = new StringBuffer(16);

		// A modifier prefix is added only when mods is nonzero, giving for example "Ctrl+"
		// followed by the key text. The text itself comes from KeyEvent and follows its locale.
		if (mods != 0)
		{
			sequence.append(KeyEvent.getKeyModifiersText(mods) + "+");
		}

		sequence.append(KeyEvent.getKeyText(code));

		return(sequence.toString());
	}


	/**
	 * Displays an interactive dialog for the user to configure the
	 * keystroke represented by this object.
	 *
	 * @param parent the Component that represents the dialog's parent.
	 *
	 * @return true if the keystroke was configured; otherwise false if
	 *         the dialog was canceled.
	 *
	 * @see	#showManageDialog
	 */
	public boolean showConfigureDialog(Component parent)
	{
		// The pane starts from this object's current values. Nothing here changes until OK is
		// chosen, so cancelling leaves this object untouched.
		ConfigPane pane = new ConfigPane(this, sendCode, sendMods);
		int which = ModalDialog.showOptionDialog(parent, pane,
			i18n.getString("SimulatedKeyStroke.configTitle"),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
			null, null, null, pane.keystrokePanel.getPrimaryComponent());

		// Any result other than OK, including closing the window, counts as cancel.
		if (which != JOptionPane.OK_OPTION)
		{
			return(false);
		}

		// if OK selected, set defined keystroke values
		sendCode = pane.getKeyCode();
		sendMods = pane.getKeyModifiers();

		// The pane records a trigger key even while the checkbox is cleared. It is applied only
		// when the box is checked on OK.
		if (pane.triggerCheck.isSelected())
		{
			setTriggerKey(pane.triggerCode, pane.triggerMods);
		}
		else
		{
			clearTriggerKey();
		}

		// curHost is kept current by the pane's item listeners: 0 when the host box is cleared,
		// otherwise the combo index plus one.
		hostType = pane.curHost;

		return(true);
	}


	/**
	 * Displays an interactive dialog for the user to configure the
	 * specified collection of simulated keys.
	 *
	 * <p>Note: The collection provided to this method <u>must</u> be
	 *          capable of storing objects of type
	 *          <code>SimulatedKeyStroke</code> since this method has to
	 *          make a protected copy.</p>
	 *
	 * @param parent the Component that represents the dialog's parent.
	 * @param keystrokes a reference to a collection of
	 *                   <code>SimulatedKeyStroke</code> objects.
	 *
	 * @see	#showConfigureDialog
	 */
	public static void showManageDialog(Component parent, Collection keystrokes)
	{
		// The dialog works on clones held in two parallel lists. keySet goes back to the caller
		// and entrySet feeds the list display, so edits are discarded if the dialog is cancelled.
		ArrayList entrySet = new ArrayList(keystrokes.size());
		ArrayList keySet = new ArrayList(keystrokes.size());

		Iterator it = keystrokes.iterator();

		while (it.hasNext())
		{
			// Throws ClassCastException if the collection holds anything other than
			// SimulatedKeyStroke.
			SimulatedKeyStroke key = (SimulatedKeyStroke)((SimulatedKeyStroke)it.next()).clone();
			entrySet.add(new KeyEntry(key));
			keySet.add(key);
		}

		// The add and edit dialogs are queued on this thread so the manager callbacks can return
		// at once. It is a daemon so it cannot keep the VM alive.
		SerializerThread actionThread = new SerializerThread();
		actionThread.setDaemon(true);
		actionThread.setIdleTime(120);

		KeyManagerPanel manager = new KeyManagerPanel()
		{
			private Runnable addAction = new Runnable() { public void run()
			{
				SimulatedKeyStroke neokey = new SimulatedKeyStroke();

				if (neokey.showConfigureDialog(list) == false)
				{
					return;
				}

				// A dialog accepted with no key (send code 0) adds nothing.
				if (neokey.isValid() == false)
				{
					return;
				}

				keySet.add(neokey);
				entrySet.add(new KeyEntry(neokey));

				setListData(entrySet);
				setSelectedValue(neokey);
				list.repaint();
			}};

			protected boolean addNewEntry()
			{
				// Returns false; any new entry is added by addAction after its dialog closes.
				actionThread.invokeLater(addAction);
				return(false);
			}

			protected void removeEntry(int index, Object value)
			{
				// Compares by identity and ignores the request if the list no longer has this
				// entry at the given index.
				if (entrySet.get(index) != value)
				{
					return;
				}

				// SimulatedKeyStroke does not override equals, so this removes the exact clone
				// held by the entry.
				keySet.remove(((KeyEntry)value).key);
				entrySet.remove((KeyEntry)value);
				setListData(entrySet);
			}

			protected void editEntry(Object value)
			{
				final KeyEntry keyItem = (KeyEntry)value;
				actionThread.invokeLater(new Runnable() { public void run()
				{
					// Edits the clone in place, and the dialog result is ignored. The repaint lets
					// KeyEntry.toString show the new values.
					keyItem.key.showConfigureDialog(list);
					list.repaint();
				}});
			}
		};

		manager.setListData(entrySet);

		JTextArea exposition = new JTextArea(i18n.getString("SimulatedKeyStroke.expositoryText"));
		exposition.setFont(UIManager.getFont("Label.font"));
		exposition.setLineWrap(true);
		exposition.setWrapStyleWord(true);
		exposition.setEditable(false);
		exposition.setHighlighter(null);
		exposition.setBackground(null);

		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(exposition, BorderLayout.NORTH);
		content.add(manager, BorderLayout.CENTER);

		String title = i18n.getString("SimulatedKeyStroke.manageTitle");
		EasyDialog	d = new EasyDialog(parent, title);
		d.setContent(content);
		// action and cancel buttons
		d.addActionButton(d.makeButton(1), true);
		d.addCancelButton(d.makeButton(0));
		d.setInitialFocus(manager.getPrimaryComponent());
		d.show();

		// Stops the worker once the modal dialog has closed.
		actionThread.stop();

		// Only on accept is the caller's collection replaced, with the clones in list order
		// including additions and removals.
		if (d.wasCanceled() == false)
		{
			keystrokes.clear();
			keystrokes.addAll(keySet);
		}
	}


	/**
	 * Obtains the class with the specified name.
	 *
	 * @param className a string containing the fully qualified class
	 *                  name to obtain.
	 *
	 * @return a reference to the class with the specified name.
	 */
    static Class classForName(String className)
    {
		try
		{
			// A missing class is rethrown as NoClassDefFoundError, so callers need not handle a
			// checked exception.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Create and layout the key configuration dialog panel
	 */
	static class ConfigPane extends Box
	{
		/**
		 * Holds the trigger and host edits apart from the owner until showConfigureDialog copies
		 * them back on OK.
		 */
		private final SimulatedKeyStroke		owner;
		protected KeyConfigPanel	keystrokePanel;
		protected JCheckBox			triggerCheck;
		protected JTextField		triggerField;
		protected JCheckBox			hostCheck;
		protected JComboBox			hostSelect;
		protected int				triggerCode;
		protected int				triggerMods;
		protected int				curHost;


		/**
		 * Constructs the panel based on the specified owner.
		 *
		 * @param owner the owner to configure
		 * @param sendCode keyboard code to configure
		 * @param sendMods keyboard modifiers to configure
		 */

		public ConfigPane(SimulatedKeyStroke owner, int sendCode, int sendMods)
		{
			super(BoxLayout.Y_AXIS);
			this.owner = owner;
			triggerCheck = new JCheckBox(i18n.getString("SimulatedKeyStroke.triggerCheckbox"));
			triggerField = new JTextField();
			hostCheck = new JCheckBox(i18n.getString("SimulatedKeyStroke.hostCheckbox"));
			hostSelect = new JComboBox();
			// Copies are taken so that edits in the pane never touch the owner directly.
			triggerCode = owner.triggerCode;
			triggerMods = owner.triggerMods;
			curHost = owner.hostType;
			initConfigPane(sendCode, sendMods);
		}


		/** Obtains the currently configured keystroke code. */

		public int getKeyCode()
		{
			return(keystrokePanel.getKeyCode());
		}


		/** Obtains the currently configured keystroke modifiers. */

		public int getKeyModifiers()
		{
			return(keystrokePanel.getKeyModifiers());
		}


		/** Initializes this configuration pane */

		private void initConfigPane(int keyCode, int keyModifiers)
		{
			keystrokePanel = new KeyConfigPanel(keyCode, keyModifiers);
			String title = i18n.getString("SimulatedKeyStroke.keyBorderTitle");
			keystrokePanel.setBorder(new TitledBorder(title));

			triggerCheck.setToolTipText(i18n.getString("SimulatedKeyStroke.triggerCheckboxTip"));

			// With no keymap, typed keys are not inserted as text. The key listener alone sets the
			// field's text.
			triggerField.setKeymap(null);
			triggerField.setColumns(24);
			triggerField.setToolTipText(i18n.getString("SimulatedKeyStroke.triggerFieldTip"));
			triggerField.setEnabled(owner.isTriggerKeyDefined());
			triggerField.setText(owner.getTriggerKeyText());
			triggerField.addKeyListener(new KeyAdapter() { public void keyPressed(KeyEvent e)
			{
				boolean modifiers =
					((e.getModifiers() & Event.SHIFT_MASK) != 0) ||
					((e.getModifiers() & Event.CTRL_MASK) != 0) ||
					((e.getModifiers() & Event.ALT_MASK) != 0) ||
					((e.getModifiers() & Event.META_MASK) != 0);

				switch (e.getKeyCode())
				{
					// Unmodified Tab and Backspace are left to normal handling. With any modifier
					// they are captured as the trigger.
					case KeyEvent.VK_TAB:
					case KeyEvent.VK_BACK_SPACE:
						if (modifiers == false)
						{
							return;
						}

						break;

					// Lock keys and the Windows key never become a trigger.
					case KeyEvent.VK_CAPS_LOCK:
					case KeyEvent.VK_NUM_LOCK:
					case KeyEvent.VK_SCROLL_LOCK:
					case KeyEvent.VK_WINDOWS:
						return;
				}

				triggerCode = e.getKeyCode();
				// Stores the old-style modifier mask from getModifiers(), the same form later
				// shown by Platform.getKeystrokeText.
				triggerMods = e.getModifiers();
				triggerField.setText(Platform.getKeystrokeText(triggerCode, triggerMods));
				// Consumed so the captured key is not processed further by the field.
				e.consume();

			}});

			triggerCheck.setSelected(owner.isTriggerKeyDefined());
			triggerCheck.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e)
			{
				triggerField.setEnabled(triggerCheck.isSelected());
			}});

			hostCheck.setToolTipText(i18n.getString("SimulatedKeyStroke.hostCheckboxTip"));
			// The host box starts checked exactly when a specific host was saved.
			hostCheck.setSelected(curHost != HOST_ALL);
			hostCheck.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e)
			{
				hostSelect.setEnabled(hostCheck.isSelected());
				if (hostCheck.isSelected()) curHost = hostSelect.getSelectedIndex() + 1;
				else curHost = 0;
			}});

			hostSelect.setToolTipText(i18n.getString("SimulatedKeyStroke.hostSelectorTip"));
			hostSelect.addItem(i18n.getString("SimulatedKeyStroke.hostWindows"));
			hostSelect.addItem(i18n.getString("SimulatedKeyStroke.hostMac"));
			hostSelect.addItem(i18n.getString("SimulatedKeyStroke.hostX11"));

			if (curHost != HOST_ALL)
			{
				hostSelect.setEnabled(true);
				// Maps host type back to combo index (HOST_WIN 1 gives index 0). A value outside
				// 1..3 would make setSelectedIndex throw IllegalArgumentException.
				hostSelect.setSelectedIndex(curHost - 1);
			}
			else
			{
				hostSelect.setEnabled(false);
			}

			// Only counts the selection while the host box is checked; otherwise the host stays
			// HOST_ALL.
			hostSelect.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent ev)
				{
					if (hostCheck.isSelected()) curHost = hostSelect.getSelectedIndex() + 1;
					else curHost = 0;
				}
			});

			JPanel panel;
			GridBagConstraints gbc;

			panel = new JPanel(new GridBagLayout());
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			panel.add(triggerCheck, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			// Field and combo box get 8 extra pixels of side inset.
			gbc.insets.left += 8;
			gbc.insets.right += 8;
			panel.add(triggerField, gbc);
			JPanel triggerPanel = panel;

			panel = new JPanel(new GridBagLayout());
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			// The same constraints object is reused for the host row, so the extra inset from the
			// trigger row is undone for the checkbox and then reapplied below.
			gbc.insets.left -= 8;
			gbc.insets.right -= 8;
			panel.add(hostCheck, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets.left += 8;
			gbc.insets.right += 8;
			panel.add(hostSelect, gbc);
			JPanel hostPanel = panel;

			add(Box.createVerticalStrut(8));
			add(keystrokePanel);
			add(Box.createVerticalStrut(18));
			add(triggerPanel);
			add(Box.createVerticalStrut(18));
			add(hostPanel);
			add(Box.createVerticalStrut(12));
		}
	}
}
