package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.KeyConfigPanel;
import com.dormelio.gui.KeyManagerPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.SerializerThread;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Describes a simulated keystroke configuration for use in the application/desktop
 * sharing client module. Each keystroke configuration entry consists of a
 * {@linkplain #getKeyCode() key code}, {@linkplain #getKeyModifiers() modifiers}(bits),
 * an optional {@linkplain #getTriggerKeyCode() trigger key code} and
 * {@linkplain #getTriggerKeyModifiers() modifiers}(bits), and an optional
 * {@linkplain #getHostType() identifier} indicating the environment where this mapping
 * applies.
 * <p/>
 * <ul>
 * <li>The key code is the identifier of the key which will be simulated. For example
 * {@code KeyEvent.VK_TAB}</li>
 * <li>The modifiers field indicates which (if any) modifiers are used in conjunction
 * with the key code when it is simulated. For example {@code KeyEvent.ALT_MASK} or
 * {@code KeyEvent.CTRL_MASK}</li>
 * <li>The trigger key is optional and is stored separately along with its own
 * modifiers, since it may differ from the simulated key.</li>
 * <li>The host type restricts the mapping to a particular environment, as defined by
 * {@link #HOST_MAC}, {@link #HOST_WIN} and {@link #HOST_X11}. The default host type is
 * {@link #HOST_ALL}, which indicates that the keystroke mapping applies to all host
 * environments.</li>
 * </ul>
 *
 * @see KeyEntry
 */
public class SimulatedKeyStroke implements Cloneable {

	/**
	 * The host values double as indexes into HOST_NAMES and HOST_LOCAL_NAMES, and ConfigPane maps
	 * them to combo indexes as value minus one. Renumbering breaks both.
	 */
	public static final int HOST_ALL = 0;
	public static final int HOST_WIN = 1;
	public static final int HOST_MAC = 2;
	public static final int HOST_X11 = 3;
	static I18n i18n = new I18n(SimulatedKeyStroke.class);
	private static final String[] HOST_NAMES = new String[]{
			"All", //NOI18N
			"Win", //NOI18N
			"Mac", //NOI18N
			"X11"
	};
	/**
	 * Entry 0 is null on purpose: getHostLocalName returns null for HOST_ALL, and KeyEntry then
	 * shows no host text. The i18n field must stay declared above this, since static fields
	 * initialise in textual order.
	 */
	private static final String[] HOST_LOCAL_NAMES = new String[]{
			null,
			i18n.getString("SimulatedKeyStroke.hostWindows"),
			i18n.getString("SimulatedKeyStroke.hostMac"),
			i18n.getString("SimulatedKeyStroke.hostX11")
	};

	private int sendCode = 0;
	private int sendMods = 0;
	private int triggerCode = 0;
	private int triggerMods = 0;
	private int hostType = HOST_ALL;

	/**
	 * Creates a new and uninitialized instance.
	 */
	public SimulatedKeyStroke() {
	}

	/**
	 * Creates an instance with the given key code and modifiers, for all hosts and without
	 * a trigger key defined.
	 *
	 * @param code key code
	 * @param mods modifiers (bit flags)
	 */
	public SimulatedKeyStroke(int code, int mods) {
		this.sendCode = code;
		this.sendMods = mods;
	}

	/**
	 * Creates an instance with the given key code, modifiers and host type, without a
	 * trigger key defined.
	 *
	 * @param code     key code
	 * @param mods     modifiers (bit flags)
	 * @param hostType host type
	 */
	public SimulatedKeyStroke(int code, int mods, int hostType) {
		this(code, mods);
		this.hostType = hostType;
	}

	/**
	 * Creates a new instance with the given parameters.
	 *
	 * @param code        key code
	 * @param mods        modifiers (bit flags)
	 * @param triggerCode trigger key code
	 * @param triggerMods trigger key modifiers (bit flags)
	 * @param hostType    host type
	 */
	public SimulatedKeyStroke(int code, int mods, int triggerCode, int triggerMods, int hostType) {
		this(code, mods, hostType);
		this.triggerCode = triggerCode;
		this.triggerMods = triggerMods;
	}

	/**
	 * Produces another instance equal to this one, as far as the public interface is
	 * concerned.
	 */
	public Object clone() {
		// Built through the constructor rather than super.clone, so no CloneNotSupportedException
		// can arise.
		return new SimulatedKeyStroke(sendCode, sendMods, triggerCode, triggerMods, hostType);
	}

	/**
	 * Checks whether this instance is valid (has a valid key code significant for
	 * simulation).
	 *
	 * @return {@code true} if this instance is valid, {@code false} otherwise
	 */
	public boolean isValid() {
		// Only the simulated key code counts. Modifiers, trigger and host don't affect validity.
		return sendCode != KeyEvent.VK_UNDEFINED;
	}

	/**
	 * Accessor for key code.
	 *
	 * @return key code
	 */
	public int getKeyCode() {
		return sendCode;
	}

	/**
	 * Accessor for modifiers (bits).
	 *
	 * @return modifier bits of key to simulate
	 */
	public int getKeyModifiers() {
		return sendMods;
	}

	/**
	 * Obtains a string for the key and modifier combination, such as used for menu
	 * accelerators. This is platform-specific.
	 *
	 * @return user-friendly string with keystroke, modifiers
	 */
	public String getKeystroke() {
		return Platform.getKeystrokeText(sendCode, sendMods);
	}

	/**
	 * Sets the trigger key and modifiers. The trigger key is optional.
	 *
	 * @param code trigger key code
	 * @param mods trigger key modifiers (bits)
	 */
	public void setTriggerKey(int code, int mods) {
		triggerCode = code;
		triggerMods = mods;
	}

	/**
	 * Deletes any current trigger key definition.
	 */
	public void clearTriggerKey() {
		// VK_UNDEFINED is 0, the same value the fields start with, so a new instance has no
		// trigger.
		triggerCode = KeyEvent.VK_UNDEFINED; // 0
		triggerMods = 0;
	}

	/**
	 * Accessor for trigger key code.
	 *
	 * @return trigger key code, maybe equal to {@link #getKeyCode()}
	 */
	public int getTriggerKeyCode() {
		return triggerCode;
	}

	/**
	 * Accessor for trigger key modifiers (bits).
	 *
	 * @return modifiers for the trigger key
	 */
	public int getTriggerKeyModifiers() {
		return triggerMods;
	}

	/**
	 * Obtains a string for the trigger key and modifier combination, such as used for menu
	 * accelerators. This is platform-specific.
	 *
	 * @return user-friendly string with keystroke, modifiers. May be empty if no trigger
	 *         key is defined
	 * @see #isTriggerKeyDefined()
	 */
	public String getTriggerKeyText() {
		if (isTriggerKeyDefined()) {
			return Platform.getKeystrokeText(triggerCode, triggerMods);
		} else {
			return ""; //NOI18N
		}
	}

	/**
	 * Obtains key stroke information for the trigger key combination. This can be used
	 * with Swing accelerators, for example.
	 *
	 * @return keystroke for trigger key stroke, or {@code null} for no trigger key
	 *         defined
	 */
	public KeyStroke getTriggerKeyStroke() {
		if (isTriggerKeyDefined()) {
			return KeyStroke.getKeyStroke(triggerCode, triggerMods);
		} else {
			return null;
		}
	}

	/**
	 * Checks whether a trigger key is set for this instance.
	 *
	 * @return {@code true} if a trigger key is defined, {@code false} if it isn't
	 */
	public boolean isTriggerKeyDefined() {
		return triggerCode != KeyEvent.VK_UNDEFINED;
	}

	/**
	 * Accessor for the specified remote host type. This indicates which environment this
	 * mapping applies to.
	 *
	 * @return one of {@link #HOST_ALL}, {@link #HOST_MAC}, {@link #HOST_WIN} or {@link
	 *         #HOST_X11}
	 */
	public int getHostType() {
		return hostType;
	}

	/**
	 * Accessor for the name of the remote host type, as used in encoded form.
	 *
	 * @return remote host name (non-localized)
	 */
	private String getHostName() {
		if ((hostType < 0) || (hostType >= HOST_NAMES.length)) {
			return ""; //NOI18N
		} else {
			return HOST_NAMES[hostType];
		}
	}

	/**
	 * Accessor for the name of the remote host type, as suitable for display in a
	 * graphical user interface.
	 *
	 * @return remote host name (localized), or {@code null} if the keystroke applies to
	 *         all host environments
	 */
	final String getHostLocalName() {
		// Returns null both for HOST_ALL and for values outside the table.
		if ((hostType < 0) || (hostType >= HOST_LOCAL_NAMES.length)) {
			return null;
		} else {
			return HOST_LOCAL_NAMES[hostType];
		}
	}

	/**
	 * Encodes the state of this instance into a string, suitable for property values.
	 * The result can be used with {@link #decodeProperty(java.lang.String)}.
	 *
	 * @return encoded string form
	 * @see #decodeProperty(java.lang.String)
	 */
	public String encodeProperty() {
		String hostName;
		// Out-of-range host types encode as "?", which decodes back to HOST_ALL.
		if ((hostType < 0) || (hostType >= HOST_NAMES.length)) {
			hostName = "?"; //NOI18N
		} else {
			hostName = HOST_NAMES[hostType];
		}
		// Fields are written in the order decodeProperty reads them. For example, VK_TAB (9) with
		// ALT_MASK (8), no trigger and all hosts encodes as "9|8|0|0|All".
		return new StringBuffer().append(sendCode).append('|')
								 .append(sendMods).append('|')
								 .append(triggerCode).append('|')
								 .append(triggerMods).append('|')
								 .append(hostName).toString();
	}

	/**
	 * Parses a string previously generated by {@link #encodeProperty()} to initialize the
	 * state of this instance. If the string could not be interpreted correctly, an
	 * exception is raised.
	 *
	 * @param val property value string, previously encoded
	 * @see #encodeProperty()
	 */
	public void decodeProperty(String val) {
		/* reset to "uninitialized" */
		triggerCode = KeyEvent.VK_UNDEFINED;
		// All fields are reset before parsing, so nothing from the previous state survives a
		// successful decode.
		sendCode = KeyEvent.VK_UNDEFINED;
		triggerMods = 0;
		sendMods = 0;
		hostType = HOST_ALL;

		// StringTokenizer collapses adjacent separators, so an empty field shifts the remaining
		// values one place left. Too few tokens throws NoSuchElementException, and a non-numeric
		// token throws NumberFormatException. Fields already parsed keep their new values and the
		// rest stay at the reset values. Tokens after the fifth are ignored.
		StringTokenizer parser = new StringTokenizer(val, "|");
		sendCode = Integer.parseInt(parser.nextToken());
		sendMods = Integer.parseInt(parser.nextToken());
		triggerCode = Integer.parseInt(parser.nextToken());
		triggerMods = Integer.parseInt(parser.nextToken());
		String hostName = parser.nextToken();
		// Host names match case-insensitively. An unknown name, including the "?" written for an
		// out-of-range type, leaves hostType at HOST_ALL.
		for (int ix = 0; ix < HOST_NAMES.length; ++ix) {
			if (hostName.equalsIgnoreCase(HOST_NAMES[ix])) {
				hostType = ix;
				break;
			}
		}
	}

	/**
	 * Obtains a string, suitable for debugging and diagnosis purposes.
	 *
	 * @return friendly string describing the state of this instance
	 */
	public String toString() {
		StringBuffer result = new StringBuffer(32);
		result.append(new StringBuffer().append(getClass().getName())
										.append(" key=") //NOI18N
										.append(getKeySequence(sendCode, sendMods))
										.toString());
		if (isTriggerKeyDefined()) {
			result.append(new StringBuffer().append(" trigger=") //NOI18N
											.append(getKeySequence(
															   triggerCode, triggerMods))
											.toString());
		}
		if (hostType != HOST_ALL) {
			String hostName;
			if ((hostType < 0) || (hostType >= HOST_NAMES.length)) {
				hostName = "?"; //NOI18N
			} else {
				hostName = HOST_NAMES[hostType];
			}
			result.append(new StringBuffer().append(" host=").append(hostName).toString()); //NOI18N
		}
		return result.toString();
	}

	/**
	 * Constructs a string describing a key + modifiers sequence.
	 *
	 * @param code key code
	 * @param mods modifiers (bits)
	 * @return friendly string with key code, modifiers
	 */
	private String getKeySequence(int code, int mods) {
		StringBuffer result = new StringBuffer(16);
		if (mods != 0) {
			result.append(new StringBuffer().append(KeyEvent.getKeyModifiersText(mods))
											.append('+').toString()); //NOI18N
		}
		result.append(KeyEvent.getKeyText(code));
		return result.toString();
	}

	/**
	 * Shows a dialog with the necessary controls to configure this instance using
	 * graphical user interface components. This displays details about the key,
	 * modifiers, trigger key and host, allows modifying them, and can establish the
	 * modified state after the user has finished changing values in the dialog.
	 *
	 * @param parent component to display this dialog on top of
	 * @return {@code true} if the user accepted the changes, {@code false} if the user
	 *         cancelled
	 */
	public boolean showConfigureDialog(Component parent) {
		ConfigPane content = new ConfigPane(this, sendCode, sendMods);
		int which = ModalDialog.showOptionDialog(parent, content,
				i18n.getString("SimulatedKeyStroke.configTitle"),
				ModalDialog.OK_CANCEL_OPTION,
				ModalDialog.PLAIN_MESSAGE,
				null,
				null,
				null,
				content.keystrokePanel.getPrimaryComponent());
		// Only result 0 commits. Any other result leaves this instance unchanged.
		if (which != ModalDialog.OK_OPTION) {
			return false;
		}

		sendCode = content.getKeyCode();
		sendMods = content.getKeyModifiers();
		// If the checkbox is off, a trigger captured in the field is discarded.
		if (content.triggerCheck.isSelected()) {
			setTriggerKey(content.triggerCode, content.triggerMods);
		} else {
			clearTriggerKey();
		}
		hostType = content.curHost;
		return true;
	}

	/**
	 * Shows a dialog with all individual configuration elements, including showing main
	 * explanations and instructions. The user may add, remove and modify contents of the
	 * collection through the interface.
	 *
	 * @param parent     component to display this dialog on top of
	 * @param keystrokes collection with keystroke descriptors to populate the dialog; it
	 *                   can be modified to reflect state changes after the dialog has
	 *                   been committed by the user
	 */
	@SuppressWarnings("unchecked")
	public static void showManageDialog(Component parent, Collection keystrokes) {
		// The dialog edits clones in two parallel lists: keySet holds the keystrokes and entrySet
		// wraps the same instances in the same order. The caller's collection and objects stay
		// untouched until the user commits.
		final ArrayList keySet = new ArrayList(keystrokes.size());
		final ArrayList entrySet = new ArrayList(keystrokes.size());

		Iterator it = keystrokes.iterator();
		while (it.hasNext()) {
			SimulatedKeyStroke key = (SimulatedKeyStroke) ((SimulatedKeyStroke) it.next()).clone();
			entrySet.add(new KeyEntry(key));
			keySet.add(key);
		}

		// Add and edit actions run on this thread, one at a time and off the caller's thread. It
		// is a daemon thread so it can't keep the VM alive, and it is stopped once the dialog
		// closes.
		final SerializerThread actionThread = new SerializerThread();
		actionThread.setDaemon(true);
		actionThread.setIdleTime(120);
		KeyManagerPanel manager = new KeyManagerPanel() {
			private Runnable addAction = new Runnable() {
				public void run() {
					SimulatedKeyStroke neokey = new SimulatedKeyStroke();
					if (!neokey.showConfigureDialog(list)) {
						return;
					}

					// A new keystroke with an undefined key code is dropped, even if the user
					// accepted the dialog.
					if (!neokey.isValid()) {
						return;
					}

					keySet.add(neokey);
					entrySet.add(new KeyEntry(neokey));

					setListData(entrySet);
					setSelectedValue(neokey);
					list.repaint();
				}
			};

			protected boolean addNewEntry() {
				actionThread.invokeLater(addAction);
				// The entry is added later by addAction, after its own configure dialog, not by
				// the caller of this method.
				return false;
			}

			@SuppressWarnings("unchecked")
			protected void removeEntry(int which, Object item) {
				// A removal is ignored unless the index still refers to the same entry object.
				// This guards against the list having changed since the request.
				if (entrySet.get(which) != item) {
					return;
				}
				// Removing from both lists keeps keySet and entrySet parallel.
				keySet.remove(((KeyEntry) item).key);
				entrySet.remove((KeyEntry) item);
				setListData(entrySet);
			}

			protected void editEntry(Object item) {
				final KeyEntry keyItem = (KeyEntry) item;
				actionThread.invokeLater(new Runnable() {
					public void run() {
						// The clone is edited in place and the accept/cancel result isn't needed.
						// The repaint refreshes the row because KeyEntry builds its text from the
						// key on each call.
						keyItem.key.showConfigureDialog(list);
						list.repaint();
					}
				});
			}
		};
		manager.setListData(entrySet);

		JTextArea exposition = new JTextArea(i18n.getString(
				"SimulatedKeyStroke.expositoryText"));
		exposition.setFont(UIManager.getFont("Label.font")); //NOI18N
		exposition.setLineWrap(true);
		exposition.setWrapStyleWord(true);
		exposition.setEditable(false);
		// Without a highlighter or background, the read-only text area looks like a wrapped label.
		exposition.setHighlighter(null);
		exposition.setBackground(null);

		JPanel content = new JPanel(new BorderLayout(0, 6));

		content.add(exposition, BorderLayout.NORTH);
		content.add(manager, BorderLayout.CENTER);

		String title = i18n.getString(
				"SimulatedKeyStroke.manageTitle");
		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);
		d.addActionButton(d.makeButton(EasyDialog.OK), true);
		d.addCancelButton(d.makeButton(EasyDialog.CANCEL));
		d.setInitialFocus(manager.getPrimaryComponent());

		d.show();
		actionThread.stop();
		if (d.wasCanceled()) {
			return;
		}

		// On commit, the caller's collection is replaced wholesale, in keySet order. Cancelling
		// leaves it as it was.
		keystrokes.clear();
		keystrokes.addAll(keySet);
	}

	/**
	 * Internal dialog content panel for setting properties of this instance using a
	 * graphical representation.
	 */
	static class ConfigPane extends Box {
		/**
		 * Key code and modifier selection panel.
		 */
		protected KeyConfigPanel keystrokePanel;
		/**
		 * Checkbox to enable or disable the use of a trigger key.
		 */
		protected JCheckBox triggerCheck;
		/**
		 * Shows selection information for the current trigger key.
		 */
		protected JTextField triggerField;
		/**
		 * Checkbox to enable or disable host-specific mapping.
		 */
		protected JCheckBox hostCheck;
		/**
		 * Choose which host environment this mapping applies to.
		 */
		protected JComboBox hostSelect;
		/**
		 * Current trigger key code.
		 */
		protected int triggerCode;
		/**
		 * Current trigger key modifiers.
		 */
		protected int triggerMods;
		/**
		 * Currently selected host environment.
		 */
		protected int curHost;
		private final SimulatedKeyStroke stroke;

		/**
		 * Creates an initialized instance.
		 *
		 * @param stroke keystroke descriptor to configure through visual components
		 * @param code   initially selected simulated key code
		 * @param mods   initially selected simulated key modifiers
		 */
		public ConfigPane(SimulatedKeyStroke stroke, int code, int mods) {
			super(BoxLayout.Y_AXIS);
			this.stroke = stroke;

			triggerCheck = new JCheckBox(i18n.getString(
					"SimulatedKeyStroke.triggerCheckbox"));
			triggerField = new JTextField();

			hostCheck = new JCheckBox(i18n.getString(
					"SimulatedKeyStroke.hostCheckbox"));
			hostSelect = new JComboBox();

			// The dialog works on copies of the trigger and host. The stroke is changed only when
			// showConfigureDialog applies them after acceptance.
			triggerCode = this.stroke.triggerCode;
			triggerMods = this.stroke.triggerMods;
			curHost = this.stroke.hostType;

			initConfigPane(code, mods);
		}

		/**
		 * Obtains the currently selected simulated key code.
		 *
		 * @return simulated key code
		 */
		public int getKeyCode() {
			return keystrokePanel.getKeyCode();
		}

		/**
		 * Obtains the currently selected simulated key modifiers.
		 *
		 * @return simulated key modifiers
		 */
		public int getKeyModifiers() {
			return keystrokePanel.getKeyModifiers();
		}

		/**
		 * Prepares all the graphical user interface components of this content panel.
		 *
		 * @param code initial key code to select
		 * @param mods initial key modifiers to select
		 */
		private void initConfigPane(int code, int mods) {
			keystrokePanel = new KeyConfigPanel(code, mods);
			String title = i18n.getString(
					"SimulatedKeyStroke.keyBorderTitle");
			keystrokePanel.setBorder(new TitledBorder(title));

			triggerCheck.setToolTipText(i18n.getString(
					"SimulatedKeyStroke.triggerCheckboxTip"));

			// Removing the keymap stops typed keys from being inserted as text, so the field only
			// shows what the key listener below writes into it.
			triggerField.setKeymap(null);
			triggerField.setColumns(24);
			triggerField.setToolTipText(i18n.getString(
					"SimulatedKeyStroke.triggerFieldTip"));

			triggerField.setEnabled(stroke.isTriggerKeyDefined());
			triggerField.setText(stroke.getTriggerKeyText());
			triggerField.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// Modifier-only presses are ignored so that holding Ctrl or Shift on the way
					// to a key doesn't replace the captured trigger. Every press is consumed
					// either way.
					if (!KeyConfigPanel.isModifierKey(e.getKeyCode())) {
						String keyName = ""; //NOI18N
						if (e.getKeyCode() != KeyEvent.VK_UNDEFINED) {
							keyName = Platform.getKeystrokeText(e.getKeyCode(), e.getModifiers());
						}
						triggerCode = e.getKeyCode();
						triggerMods = e.getModifiers();
						triggerField.setText(keyName);
					}
					e.consume();
				}
			});

			triggerCheck.setSelected(stroke.isTriggerKeyDefined());
			triggerCheck.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ev) {
					String strokeText = ""; //NOI18N
					// Unchecking keeps triggerCode and triggerMods, so checking the box again
					// shows the earlier capture.
					if (triggerCheck.isSelected()) {
						triggerField.setEnabled(true);
						triggerField.requestFocus();
						if (triggerCode != KeyEvent.VK_UNDEFINED) {
							strokeText = Platform.getKeystrokeText(
									triggerCode, triggerMods);
						}
					} else {
						triggerField.setEnabled(false);
					}
					triggerField.setText(strokeText);
				}
			});

			hostCheck.setToolTipText(i18n.getString(
					"SimulatedKeyStroke.hostCheckboxTip"));

			hostCheck.setSelected(curHost != HOST_ALL);
			hostCheck.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ev) {
					if (hostCheck.isSelected()) {
						hostSelect.setEnabled(true);
						// Combo index plus one gives the host constant: index 0 is HOST_WIN (1), 1
						// is HOST_MAC (2), 2 is HOST_X11 (3). This depends on the addItem order
						// below matching those constants.
						curHost = hostSelect.getSelectedIndex() + 1;
					} else {
						hostSelect.setEnabled(false);
						curHost = HOST_ALL;
					}
				}
			});

			hostSelect.setToolTipText(i18n.getString(
					"SimulatedKeyStroke.hostSelectorTip"));
			hostSelect.addItem(i18n.getString(
					"SimulatedKeyStroke.hostWindows"));
			hostSelect.addItem(i18n.getString(
					"SimulatedKeyStroke.hostMac"));
			hostSelect.addItem(i18n.getString(
					"SimulatedKeyStroke.hostX11"));
			// curHost must be HOST_ALL or 1 to 3 here. JComboBox.setSelectedIndex throws
			// IllegalArgumentException for an index past the three items.
			if (curHost != HOST_ALL) {
				hostSelect.setEnabled(true);
				hostSelect.setSelectedIndex(curHost - 1);
			} else {
				hostSelect.setEnabled(false);
			}

			// Fires only while the combo is enabled, which means only while hostCheck is selected.
			hostSelect.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ev) {
					curHost = hostSelect.getSelectedIndex() + 1;
				}
			});

			/* give the trigger key elements their own container */
			JPanel triggerPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			triggerPanel.add(triggerCheck, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			// The constraints object is shared, so these paddings are undone further down before
			// the host checkbox is added. The += and -= steps must stay paired.
			gbc.insets.left += 8;
			gbc.insets.right += 8;
			triggerPanel.add(triggerField, gbc);

			/* same for the host selection elements */
			JPanel hostPanel = new JPanel(new GridBagLayout());
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			gbc.insets.left -= 8;
			gbc.insets.right -= 8;
			hostPanel.add(hostCheck, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets.left += 8;
			gbc.insets.right += 8;
			hostPanel.add(hostSelect, gbc);

			/* assemble the pieces and layout */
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
