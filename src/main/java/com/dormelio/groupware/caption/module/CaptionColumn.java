package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;
import java.util.Iterator;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * Informational column for indicating which clients are sending captions.  This column is a
 * client-specific version of AccessInfoColumn that also handles drawing of the viewing client
 * property.<br>
 * If a client is viewing captions and has caption access, the view-access icon is used.
 * Otherwise, the viewing icon is used.<br>
 * A header click by the chair revokes caption access from all clients.
 */
public class CaptionColumn extends AccessInfoColumn
{
	/**
	 * The i18n for the caption column.
	 */
	private static I18n i18n = new I18n(CaptionColumn.class);


	/**
	 * Loaded once per column; getValue returns these same instances for every viewing client.
	 */
	private ImageIcon viewIcon       = i18n.getIcon("CaptionColumn.viewingIcon");
	private ImageIcon viewAccessIcon = i18n.getIcon("CaptionColumn.viewAccessIcon");


	public CaptionColumn()
	{
		super(i18n.getString("CaptionColumn.desc"),
			  i18n.getIcon("CaptionColumn.headerIcon"),
			  CaptionProtocol.ACCESS_PROP,
			  CaptionProtocol.SENDING_PROP);

		super.setIcons(null,
					   i18n.getIcon("CaptionColumn.accessIcon"),
					   i18n.getIcon("CaptionColumn.sendingIcon"),
					   null,
					   i18n.getIcon("CaptionColumn.headerIcon"));
	}


	/**
	 * Returns the appropriate value to represent the access column.  If the client is viewing
	 * captions, a viewing icon is returned (the view-access icon if it also has access).
	 *
	 * @param client the client to examine
	 * @param group  the group containing the client
	 *
	 * @return a viewing Icon if the client is viewing; otherwise the default value
	 */
	public Object getValue(ClientInfo client, ClientGroup group)
	{
		//If someone is viewing captions, we show a viewing icon, otherwise, we do
		//the default drawing.
		if (client != null && ((AbstractPropertyStore)client).getProperty(CaptionProtocol.VIEWING_PROP, false)){
			// Viewing takes precedence over the superclass's access and sending rendering. A
			// viewer who also has access gets the view-access icon. A null or non-viewing client
			// falls through to the default value.
			if (((AbstractPropertyStore)client).getProperty(CaptionProtocol.ACCESS_PROP, false)){
				return viewAccessIcon;
			}else{
				return viewIcon;
			}
		}else{
			return super.getValue(client, group);
		}
	}


	/**
	 * Creates a CaptionColumn.
	 *
	 * @param description the description for the column
	 * @param hintIcon    the header icon for the column
	 * @param accessProp  the name of the user access property
	 * @param activeProp  the name of the active property
	 */
	public CaptionColumn(String description, ImageIcon hintIcon, String accessProp, String activeProp)
	{
		// getValue, needsRepaint and the listener methods still use the caption protocol's viewing
		// and access properties, whatever names are passed here.
		super(description, hintIcon, accessProp, activeProp);
	}


	/**
	 * Returns true if a property change for the given property should cause
	 * a repaint of the CaptionColumn.
	 *
	 * @param propName the name of the changed property.
	 *
	 * @return true if the change should cause a repaint.
	 */
	public boolean needsRepaint(String propName)
	{
		// The viewing property is not one of the two given to the superclass, so it must be added
		// here for viewing changes to repaint. propName must not be null.
		return super.needsRepaint(propName) || propName.equals(CaptionProtocol.VIEWING_PROP);
	}


	/* inherit comment from superclass */
	public void addListeners(final ClientList list, final PropertyChangeListener listener)
	{
		super.addListeners(list, listener);
		// Adds a listener for viewing changes on top of the superclass's. removeListeners must
		// remove the same property to stay symmetric.
		list.addClientPropertyChangeListener(CaptionProtocol.VIEWING_PROP, listener);
	}


	/* inherit comment from superclass */
	public void removeListeners(final ClientList list, final PropertyChangeListener listener)
	{
		super.removeListeners(list, listener);
		list.removeClientPropertyChangeListener(CaptionProtocol.VIEWING_PROP, listener);
	}


	/* inherit comment from superclass */
	public void handleHeaderClick(final boolean chair)
	{
	    // Header clicks from anyone but the chair are ignored.
	    if(!chair)
	        return;

		ClientList clients = getClientList();
		String access = getAccessProp();
		// Every client's access is set false in one change set, including the chair's own, and the
		// whole set goes out in the single commit below.
		PropertyChangeSet pchset = clients.getConnection().getPropertyChangeSet();

		// Revoke access from every client in a single change set
		for(Iterator i = clients.iterator(); i.hasNext(); ) {
			ClientInfo client = (ClientInfo)i.next();
			((AbstractPropertyStore)client).setProperty(pchset, access, false);
		}

		pchset.commit();
	}
}
