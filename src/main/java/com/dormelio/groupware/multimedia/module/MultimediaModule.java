/*
 * Conference module that wraps a MultimediaBean and offers load-file and load-URL menu items plus
 * a media library toggle, shown as both a check menu item and a toolbar button. configure(Client,
 * Frame) builds the bean, listens to the bean's moduleVisible and libraryVisible properties and to
 * the client list's chair property, and wires the button listeners; unconfigure removes the same
 * listeners and disposes the bean. propertyChange installs the controls in the app's toolbar and
 * menu when the local client becomes chair and removes them when it stops being chair. The
 * no-argument configure always throws, so the module works only with a client.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

public class MultimediaModule extends ModuleAdapter
{
	public static final String MODULE_NAME = "Multimedia";
	
	/**
	 * Must stay declared above the menu and button fields, because Java runs field initializers in
	 * textual order and those initializers read their labels and icon through this object.
	 */
	private I18n					i18n = new I18n(this);
	
	// UI Components
	private MultimediaBean				mBean;
	private JMenu						loadMenu
		= new CMenu(i18n.getString(
			"MultimediaModule.loadMenu"));
	private JMenuItem					loadUrlBtn
		= new CMenuItem(i18n.getString(
			"MultimediaModule.loadUrlLabel"));
	private JMenuItem					loadFileBtn
		= new CMenuItem(i18n.getString(
			"MultimediaModule.loadFileLabel"));
	private JCheckBoxMenuItem			mediaMenu
		= new CCheckBoxMenuItem(i18n.getString(
			"MultimediaModule.mediaLabel"));
	private JToggleButton				mediaBtn
		= new JToggleButton(i18n.getIcon(
			"MultimediaModule.mediaIcon"));
	/**
	 * Listeners are kept in fields so unconfigure can remove the exact instances that configure
	 * added.
	 */
	private ActionListener				loadUrlLst = null;
	private ActionListener				loadFileLst = null;
	private ActionListener				mediaLst = null;
	
	// Client structure.
	private Client						client = null;
	private ClientList					clients = null;
	
	public MultimediaModule()
	{
		super(MODULE_NAME);
		
		VersionManager.getInstance().registerComponent(this);
		
		registerTitleAndMnemonic(i18n.getString(
			"MultimediaModule.emptyTitle"));
		MultimediaDebug.UI.show();
		// Starts as a hidden module type; configure upgrades it to the multimedia type when the
		// bean has a component.
		registerModuleType(ModularApp.MOD_HIDDEN);
	}
	
	public void configure(Client client, Frame top) throws ModuleException
	{
		mBean = new MultimediaBean(this);
		mBean.setAppFrame(top);
		mBean.setClient(client);
		mBean.addPropertyChangeListener("moduleVisible", this);
        mBean.addPropertyChangeListener("libraryVisible", this);
		
		// With no component the module keeps the hidden type registered in the constructor.
		if(mBean.getComponent() != null)
			registerModuleType(ModularApp.MOD_MULTIMEDIA);
		
		setBean(mBean);
		
		// The client is kept so propertyChange can build Chair objects that tell whether the local
		// client holds the chair.
		this.client = client;
		clients = client.getClientList();
		clients.addPropertyChangeListener("chair", this);
		
		loadMenu.add(loadFileBtn);
		loadMenu.add(loadUrlBtn);
		
		loadUrlBtn.setToolTipText(
			i18n.getString("MultimediaModule.loadURLTip"));
		loadUrlBtn.addActionListener(loadUrlLst = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						mBean.load(mBean.getAppFrame());
					}
				});
		
		loadFileBtn.setToolTipText(
			i18n.getString("MultimediaModule.loadFileTip"));
		loadFileBtn.addActionListener(loadFileLst = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						mBean.open(mBean.getAppFrame());
					}
				});
		
		// One listener serves both media controls and copies the clicked control's state to the
		// other. For example, selecting the toolbar button shows the library, checks the menu item
		// and gives both controls the hide tip.
		ActionListener lst = mediaLst = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AbstractButton btn = (AbstractButton) e.getSource();
				boolean sel = btn.isSelected();
				String tip;
				
				if(sel)
					tip = i18n.getString(
						"MultimediaModule.hideLibTip");
				else
					tip = i18n.getString(
						"MultimediaModule.showLibTip");
					
				// The bean is null after unconfigure, so a late event then changes nothing.
				if(mBean != null)
				{
					mBean.setLibraryVisible(sel);

					// Update both buttons
					mediaMenu.setToolTipText(tip);				
					mediaBtn.setToolTipText(tip);
					mediaMenu.setSelected(sel);				
					mediaBtn.setSelected(sel);
				}
			}
		};
		
		mediaMenu.setToolTipText(
			i18n.getString("MultimediaModule.showLibTip"));
		mediaMenu.addActionListener(lst);
		
		mediaBtn.setToolTipText(
			i18n.getString("MultimediaModule.showLibTip"));
		// Fixes the toolbar button's preferred size at 28 by 28 pixels.
		mediaBtn.setPreferredSize(new Dimension(28, 28));
		mediaBtn.addActionListener(lst);
	}
	
	public void setTitle(String title)
	{
		try
		{
			// An empty title or about:blank clears the annotation; any other title is wrapped in
			// the composite title text. Any Exception here, including one from a null title, is
			// swallowed.
			if((title.length() == 0) ||
					title.equalsIgnoreCase("about:blank"))
				app.setModuleDisplayAnnotation(this, "");
			else
				app.setModuleDisplayAnnotation(this, i18n.getString(
					"MultimediaModule.compositeTitle", title));
		}
		catch(Exception e)
		{
		}
	}
	
	public void requestClose()
	{
		mBean.stopPlaying(((MultimediaBean) getBean()).getComponent(), false);
	}
	
	public void configure() throws ModuleException
	{
		// Always fails, since this module needs the client passed to the other configure overload.
		throw new ModuleInapplicableException("The "
			+ getClass().getName()
			+ " module is irrelevant outside of a conference.");
	}
	
	 /**
	  * Requires a prior call to configure(Client, Frame), because it dereferences the bean and
	  * client list set up there.
	  */
	 public void unconfigure()
	 {
		 mBean.removePropertyChangeListener(this);
		 clients.removePropertyChangeListener("chair", this);
		 loadUrlBtn.removeActionListener(loadUrlLst);
		 loadFileBtn.removeActionListener(loadFileLst);
		 mediaMenu.removeActionListener(mediaLst);
		 mediaBtn.removeActionListener(mediaLst);
		 mBean.dispose();
		 mBean = null;
		 setBean(null);
	 }
	 
	 public Component getComponent()
	 {
		 return mBean.getComponent();
	 }
	 
	 /**
	  * Only hides the module; the bean itself stays configured.
	  */
	 public void reset()
	 {
		 if(mBean != null)
		 mBean.setModuleVisible(false);
	 }
	 
	 public void setNonLinear(boolean nl)
	 {
		 super.setNonLinear(nl);
		 // Both the superclass and the bean record the non-linear flag.
		 mBean.setNonLinear(nl);
	 }
	 
	 public void propertyChange(PropertyChangeEvent e)
	 {
		 String nm = e.getPropertyName();
		 
		 if(nm.equals("chair"))
		 {
			 Chair now = new Chair(client, e.getNewValue());
			 Chair prev = new Chair(client, e.getOldValue());
			 // Acting only on a change into or out of the local client's chair stops the items
			 // from being added or removed twice while the chair passes between other clients.
			 if(now.isMe() && !prev.isMe())
			 {
				 app.addInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, mediaBtn);
				 app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, loadMenu);
				 app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, mediaMenu);
			 }
			 else if(prev.isMe() && !now.isMe())
			 {
				 app.removeInterfaceItem(this, ModularApp.UI_TOOLBAR,
					 ModularApp.UI_VISIBILITY_ITEM, mediaBtn);
				 app.removeInterfaceItem(this, ModularApp.UI_MENU,
					 ModularApp.UI_OPEN_ITEM, loadMenu);
				 app.removeInterfaceItem(this, ModularApp.UI_MENU,
					 ModularApp.UI_VISIBILITY_ITEM, mediaMenu);
			 }
		 }
		 else if(nm.equals("moduleVisible"))
		 {
			 // Falls back to hidden when the bean has already been released.
			 boolean visible = false;
			 
			 if(mBean != null)
				 visible = mBean.isModuleVisible();
			 
			 if(app != null)
				app.setModuleVisible(this, visible);
		 }
         else if(nm.equals("libraryVisible"))
         {
             boolean isVisible = (Boolean)e.getNewValue();
             
             // Only the hidden case is handled here, so when the bean hides the library itself
             // both controls are unchecked and given the show tip again.
             if(!isVisible)
             {
	             String tip =  i18n.getString(
	                 "MultimediaModule.showLibTip");
	             
	             mediaBtn.setToolTipText(tip);
	             mediaMenu.setToolTipText(tip);
	             mediaBtn.setSelected(false);
	             mediaMenu.setSelected(false);
             }
         }
		 else
			 super.propertyChange(e);
	 }
	 
	 public void updateLookAndFeel()
	 {
		 // Forwards look-and-feel changes to the bean, which owns the displayed component.
		 mBean.updateLookAndFeel();
	 }
}
