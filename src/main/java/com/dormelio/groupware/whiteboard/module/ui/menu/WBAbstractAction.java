package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.gui.Mnemonic;
import com.dormelio.util.I18n;

import java.awt.Toolkit;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * <p>A base class providing for serializeable Actions for use in the whiteboard, and
 * for localization of content</p>
 */
public abstract class WBAbstractAction extends AbstractAction 
{
	protected static I18n i18n = new I18n(new Object() { });
	
	String	 propertiesName = null;
	Icon	 actionIcon = null;
	
	WhiteboardContext context = null;
	
	public WBAbstractAction(WhiteboardContext context,
		Object parent, String pName) 
	{
		// The name lookup is static because it runs inside the super call, before any field of
		// this object is set; the mnemonic marker is stripped from the text.
		super(Mnemonic.getText( getActionName(pName)));
		
		try {
			// Any failure looking up or setting the icon leaves the action without one;
			// construction still goes on.
			actionIcon = i18n.getIcon( pName + ".icon");
			putValue(Action.SMALL_ICON, actionIcon);
		} catch (Exception ex) {
			actionIcon = null;
		}
		
		this.context = context;
		propertiesName = pName;
		
		Object constructed = null;
		// Adding an Action to a JMenu or JPopupMenu appends a new item, so the last component is
		// the item just built for this action.
		if (parent instanceof JMenu) {
			((JMenu) parent).add(this);
			constructed = ((JMenu) parent).getMenuComponent( 
					((JMenu) parent).getMenuComponentCount() - 1);
		} else if (parent instanceof JPopupMenu) {
			((JPopupMenu) parent).add(this);
			constructed = ((JPopupMenu) parent).getComponent( 
					((JPopupMenu) parent).getComponentCount() - 1);			
		} else {
			// Any other parent, such as a button built earlier, is taken as the component itself
			// and decorated in place.
			constructed = parent; 
		}
		
		// --- now constructed is just what it claims to be for making
		// assumptions about modifications 
		
		if (constructed instanceof JComponent) {
			((JComponent) constructed).setToolTipText(getToolTipText());
		}
		
		if (constructed instanceof AbstractButton) {
			Mnemonic.setMnemonic( 
				(AbstractButton) constructed, getActionName(pName));
			
			// Only menu items get an accelerator; other buttons get just the mnemonic and tooltip.
			if (constructed instanceof JMenuItem) {
				KeyStroke acc = getAccelerator();
				if (acc != null) {
					((JMenuItem) constructed).setAccelerator(acc);
				}
			}
		}
	}
	
	/**
	 * Creates a JMenuItem from an action. Can be used once an action is
	 * decoupled from a following Menu object. 
	 * 
	 * @param action the action (where addActionListener is invoked) to link to
	 * @return JMenuItem
	 */
	public static JMenuItem menuItemFactory(WBAbstractAction action) {
		// --- create effectively a clone of the existing item. Without
		// this line we tromp on any content replicated elsewhere.
		// This unlocks typically associated menu content from an action
		// so we can pass it back out.
		JMenuItem item = new JMenuItem(action.getActionIcon());
		Mnemonic.setTextAndMnemonic(item, getActionName(action.getPropertiesName()));
		// Registered as a listener rather than set as the item's Action, so the item does not
		// follow later changes to the action's enabled state or name.
		item.addActionListener(action);
		
		// note: our act of adding the action, automatically sets the
		// icon - so we reset that back to nothing - grey icon buttons
		// are too strange in the first place.
		item.setIcon(null);
			
		return item;
	}

	/**
	 * Creates a JMenuItem from this action. Can be used once an action is
	 * decoupled from a following Menu object. 
	 * 
	 * @return JMenuItem
	 */
	public JMenuItem menuItemFactory() {
		return menuItemFactory(this);
	}

	public Icon getActionIcon() {
		return actionIcon;
	}
	
	public String getToolTipText() {
		String retValue = null;
		try {
			retValue = i18n.getString( propertiesName + ".toolTip");
		} catch (Exception ex1) {
			retValue = null;
		}
		
		return retValue;
	}

	public static String getActionName(String pName)
	{
		// If the lookup fails, the key itself is the result, e.g. "pen" gives "pen.item" as the
		// visible text.
		String retValue = pName + ".item";
		try {
			retValue = i18n.getString( retValue);
		} catch (Exception ex1) { } // ignore, defaults assume
	
		return retValue;
	}

	public String getPropertiesName() {
		return propertiesName;
	}

	public KeyStroke getMnemonic() {
		KeyStroke retValue = null;
		try {
			String mnemonic = i18n.getString( 
				propertiesName + ".mnemonic");
			retValue = KeyStroke.getKeyStroke( mnemonic);				
		} catch (Exception ex) {
			retValue = null;
		}
		return retValue;
	}
	
	public KeyStroke getAccelerator() {
		KeyStroke retValue = null;
		try {
			String accelerator = i18n.getString( 
				propertiesName + ".accelerator");
			// A one-character value is bound with the platform menu shortcut, e.g. "S" becomes
			// Ctrl+S, or Command+S on a Mac; anything else is parsed as a KeyStroke string, and
			// unparsable text gives null.
			if (accelerator.length() == 1) {	
				int menuShortcutKey = Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask();
				retValue = KeyStroke.getKeyStroke( 
					accelerator.charAt(0), menuShortcutKey);
			} else {
				retValue = KeyStroke.getKeyStroke(accelerator);
			}
		} catch (Exception ex) {
			retValue = null;
		} catch (Throwable t) {
			retValue = null;
		}
		
		return retValue;
	}
	
	/**
	 * Counts selected paths whose node is not a ScreenRoot. Every last path component must be a
	 * DisplayNode, and a null array throws.
	 */
	public int screenCount( TreePath[] paths) {
		int retValue = 0;
		
		DisplayNode aNode = null;
		for (int i = 0; i < paths.length; i++) {
			aNode = (DisplayNode) paths[i].getLastPathComponent();
			if ( !(aNode.whiteboardPeer() instanceof ScreenRoot)) {
				++retValue;
			}
		}
		return retValue; 
	}

	/**
	 * Creates a JButton from an action. Can be used once an action is
	 * decoupled from a following Button object. Note: normally its rare
	 * for someone to create a button without a menu 1st, but its valid.
	 * 
	 * @param action the action (where addActionListener is invoked) to link to
	 * @return JButton
	 */	
	public static JButton jButtonFactory(WBAbstractAction action) {
		JButton retValue = null;
		// The marker is stripped from the text, but no mnemonic is set here, unlike the menu path.
		String  buttonName = Mnemonic.getText( getActionName(action.getPropertiesName()));
		Icon    buttonIcon = action.getActionIcon();
		
		retValue = new JButton( buttonName, buttonIcon);
		retValue.addActionListener(action);
		retValue.setToolTipText( action.getToolTipText());
		return retValue;
	}

	/**
	 * Creates a JButton from this action. Can be used once an action is
	 * decoupled from a following Button object. Note: normally its rare
	 * for someone to create a button without a menu 1st, but its valid.
	 * 
	 * @return JButton
	 */	
	public JButton jButtonFactory() {
		return jButtonFactory(this);
	}
}
