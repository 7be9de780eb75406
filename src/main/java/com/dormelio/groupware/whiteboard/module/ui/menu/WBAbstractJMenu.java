package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.gui.Mnemonic;
import com.dormelio.util.I18n;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public abstract class WBAbstractJMenu extends JMenu
{
	/**
	 * localized messages associated to the implementing classes of WBAbstractJMenu
	 */
	protected static I18n i18n = new I18n( new Object()
    {} );

	ScreenModel screen;
	String      propertiesName;

    WhiteboardContext context = null;


    public WBAbstractJMenu( WhiteboardContext context, Object parent, String name )
	{
		// Static lookup, because propertiesName is only assigned after the super call.
		super( Mnemonic.getText( getMenuName(name)));
		propertiesName = name;
		setIcon(null);
		
        this.context = context;
		// With any other parent the menu stays unattached, and the caller must place it.
		if ( parent instanceof JMenu )
		{
			( (JMenu) parent ).add( this );
		}
		else 
			if ( parent instanceof JPopupMenu )
			{
				( (JPopupMenu) parent ).add( this );
			}
		
		// now refine for the proper Mnemonic
		Mnemonic.setMnemonic( this, getMenuName(propertiesName));
				
		KeyStroke accelerator = getAccelerator(); 
		if (accelerator != null) {
			setAccelerator(accelerator);
		}

		
		setToolTipText( getToolTipText(name) );
	}

	
	/**
	 * Takes display text that may still hold a mnemonic marker, not a properties key; the tooltip
	 * is left as it was.
	 */
	public void setTextAndMnemonic(String textWithMnemonic)
    {
		setText( Mnemonic.getText( textWithMnemonic));
		Mnemonic.setMnemonic( this, textWithMnemonic);
		
		KeyStroke accelerator = getAccelerator(); 
		if (accelerator != null) {
			setAccelerator(accelerator);
		}		
        
    }

	public JMenuItem menuItemFactory() 
	{
		return menuItemFactory(this);
	}
	
	/**
	 * Creates a JMenuItem from the calling WBAbstractJMenu, can be used
	 * for subclasses that wish to produce a menuItem for them.
	 * 
	 * @param menu the menu whose name and icon are used for the item
	 * @return JMenuItem
	 */
	public static JMenuItem menuItemFactory(WBAbstractJMenu menu) 
	{
		// The item gets no listener, so callers must attach its behaviour.
		JMenuItem item = new JMenuItem( Mnemonic.getText( getMenuName(menu.getPropertiesName())), menu.getIcon());
		return item;
	}
	
	public String getPropertiesName()
    {
		return propertiesName;
	}
	
	public static String getMenuName( String pName)
	{
		// A missing key falls back to the key text, e.g. "file" gives "file.item".
		String retValue = pName + ".item";
		try {
			retValue = i18n.getString( retValue);
		} catch (Exception ex1) { }
	
		return retValue;
	}
	
	public String getToolTipText(String name)
	{
		String retValue = null;
		try {
			retValue = i18n.getString( name + ".toolTip");
		} catch (Exception ex1) {
			retValue = null;
		}
		return retValue;		
	}
}
