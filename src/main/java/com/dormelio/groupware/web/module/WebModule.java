/*
 * Adapts a WebBean into the groupware app as a module for pushing a URL and starting or ending a
 * web tour, through three menu items and a toolbar toggle. The constructor sets labels and
 * listeners, configure(Client, Frame) creates the bean and subscribes to its property changes and
 * to "chair" changes on the client list, and unconfigure disposes the bean and unsubscribes.
 * propertyChange drives the UI: "chair" adds or removes the controls depending on whether this
 * client holds the chair, "state" syncs enabled, selected and tooltip settings with the bean
 * state, and "title" updates the module annotation. Menu actions and the toggle delegate to the
 * bean.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.gui.CMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

public class WebModule extends ModuleAdapter implements ActionListener, ItemListener
{
	I18n i18n =  new I18n(this);
   JMenuItem pushBtn = new CMenuItem();
   JMenuItem startTourBtn = new CMenuItem();
   JMenuItem endTourBtn = new CMenuItem();
   Client client = null;
   Frame appFrame = null;
   ClientList clients = null;

   ImageIcon icon = i18n.getIcon("WebModule.hideIcon");
   /**
    * Its selected state mirrors whether a tour is active, and it is changed both by the user and
    * by propertyChange, so itemStateChanged sees both kinds of change.
    */
   JToggleButton webTool = new JToggleButton(icon);


   /**
    * Null until configure(Client, Frame) runs and again after unconfigure; getComponent,
    * actionPerformed, setNonLinear and itemStateChanged use it directly.
    */
   WebBean webBean = null;

   public WebModule()
   {
      super("Web");
      VersionManager.getInstance().registerComponent(this);

      pushBtn.setText(i18n.getString("WebModule.sendToURL"));
      pushBtn.setToolTipText(i18n.getString("WebModule.sendToURLTip"));
      pushBtn.addActionListener(this);

      startTourBtn.setText(i18n.getString("WebModule.startTour"));
      startTourBtn.setToolTipText(i18n.getString("WebModule.startTourTip"));
      startTourBtn.addActionListener(this);

      endTourBtn.setText(i18n.getString("WebModule.endTour"));
      endTourBtn.setToolTipText(i18n.getString("WebModule.endTourTip"));
      endTourBtn.addActionListener(this);
      // Stays disabled until the bean reports STATE_OPEN or STATE_EXTERN.
      endTourBtn.setEnabled(false);

      // Support toggle button state
      webTool.addItemListener(this);
      webTool.setPreferredSize(new Dimension(28, 28));

      // Starts as a hidden module; configure switches it to multimedia when the bean supplies a
      // component.
      registerModuleType(ModularApp.MOD_HIDDEN);
      registerTitleAndMnemonic(i18n.getString("WebModule.title"));

	}

   /**
    * Always throws, so the module can only be set up through configure(Client, Frame).
    */
   public void configure() throws ModuleInapplicableException
   {
		throw new ModuleInapplicableException
     (
        "The " + getClass().getName() + " module is irrelevant " +
        "outside of a conference."
     );
   }

   public void configure(Client theClient, Frame frame)
   {
      webBean = new WebBean();
      client= theClient;
      this.appFrame = frame;
      // The client must also be a Connection, or this cast throws ClassCastException.
      clients = ((Connection)client).getClientList();

      webBean.addPropertyChangeListener(this);
      if (webBean.getComponent() != null)
         registerModuleType(ModularApp.MOD_MULTIMEDIA);
      clients.addPropertyChangeListener("chair", this);
      pushBtn.setText(i18n.getString("WebModule.sendToURL"));
      webTool.setToolTipText(i18n.getString("WebModule.sendToURLTip"));
      // Starting a tour is offered only when the bean's initialisation did not fail.
      startTourBtn.setEnabled(webBean.getInitState() != WebBean.INIT_FAILED);
      webBean.setAppFrame(frame);
      webBean.setClient(theClient);
      setBean(webBean);
   }

   public void unconfigure()
   {
      if (webBean != null)
      {
         webBean.dispose();
         webBean= null;
      }
      if (clients != null)
      {
         // Uses the same "chair" property name as the registration in configure, so the listener
         // is actually removed.
         clients.removePropertyChangeListener("chair", this);
         clients = null;
      }
      setBean(null);
   }

   public void requestClose()
   {
      // Goes through actionPerformed, which calls tourClose on the bean.
      endTourBtn.doClick();
   }

   public Component getComponent()
   {
      return(webBean.getComponent());
   }

	public void propertyChange(PropertyChangeEvent e)
	{
		// The adapter handles the event first; the cases below only add this module's handling.
		super.propertyChange(e);
      String prop = e.getPropertyName();

      if (prop.equals("chair"))
      {
         Chair chair = ChairProtocol.getChair(this.client);
         // Each visibility check before adding keeps a repeated "chair" event from adding the same
         // control twice.
         if (chair.isMe())
         {
            if (!app.isInterfaceItemVisible(this, startTourBtn))
               app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, startTourBtn);
            if (!app.isInterfaceItemVisible(this, endTourBtn))
               app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, endTourBtn);
            if (!app.isInterfaceItemVisible(this, pushBtn))
               app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, pushBtn);
            if (!app.isInterfaceItemVisible(this, webTool))
                app.addInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, webTool);
         }
         else
         {
            if (app.isInterfaceItemVisible(this, startTourBtn))
               app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, startTourBtn);
            if (app.isInterfaceItemVisible(this, endTourBtn))
               app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, endTourBtn);
            if (app.isInterfaceItemVisible(this, pushBtn))
               app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, pushBtn);
            if (app.isInterfaceItemVisible(this, webTool))
               app.removeInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, webTool);
         }
      }
      else if (prop.equals("state"))
      {
         // The app may not be attached yet when the bean first reports a state.
         if (app == null)
            return;
         if (webBean == null) return;
         switch (webBean.getState())
         {
            // Closed: hide the module and leave the toggle enabled but unselected. The tooltip
            // offers a tour only if initialisation succeeded.
            case WebBean.STATE_CLOSED:
               app.setModuleVisible(this, false);
               webTool.setEnabled(true);
               webTool.setSelected(false);
               if (webBean.getInitState() == WebBean.INIT_FAILED)
                  webTool.setToolTipText(i18n.getString("WebModule.sendToURLTip"));
               else
               {
                  webTool.setToolTipText(i18n.getString("WebModule.startTourTip"));
                  startTourBtn.setEnabled(true);
               }
               endTourBtn.setEnabled(false);
               break;
            // While a URL is being fetched, the toggle is disabled so the request cannot be issued
            // again.
            case WebBean.STATE_GET_URL:
               webTool.setEnabled(false);
               break;
            case WebBean.STATE_OPEN:
               // Open: the module is shown only when initialisation succeeded. The toggle is
               // selected and can end the tour.
               if (webBean.getInitState() != WebBean.INIT_FAILED)
                  app.setModuleVisible(this, true);
               webTool.setEnabled(true);
               webTool.setSelected(true);
               webTool.setToolTipText(i18n.getString("WebModule.endTourTip"));
               endTourBtn.setEnabled(true);
               startTourBtn.setEnabled(false);
               break;
            // The tour is active but shown outside the module, so the module is hidden while the
            // toggle stays selected.
            case WebBean.STATE_EXTERN:
               app.setModuleVisible(this, false);
               webTool.setEnabled(true);
               webTool.setSelected(true);
               webTool.setToolTipText(i18n.getString("WebModule.endTourTip"));
               endTourBtn.setEnabled(true);
               startTourBtn.setEnabled(false);
               break;
         }
      }
      else if (prop.equals("title"))
      {
         // Same bean that configure passed to setBean.
         WebBean wb = (WebBean)getBean();
			if (app != null)
	         app.setModuleDisplayAnnotation(this, " - " + wb.getTitle());
      }

	}

	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the identity of the source, so each of the three menu items maps to one
		// bean call.
		Object src = e.getSource();
		if (src == pushBtn)
         webBean.pushURL();
		else if (src == startTourBtn)
         webBean.openURL();
		else if (src == endTourBtn)
         webBean.tourClose();
	}

   /**
    * Sets the non-linear flag on the module and passes it on to the bean.
    * @param nonLinear the flag value
    */
   public void setNonLinear(boolean nonLinear)
   {
   	// Updates the module's own flag first, then the bean's.
   	super.setNonLinear(nonLinear);
      webBean.setNonLinear(nonLinear);
   }

	public void itemStateChanged(ItemEvent e)
	{
      // On select, attempt to open URL.
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
         // setSelected(true) in propertyChange also fires this listener. For example, when the
         // state is STATE_OPEN, this check prevents openURL from being called a second time.
         if (webBean.getState() != WebBean.STATE_OPEN &&
             webBean.getState() != WebBean.STATE_EXTERN)
         {
            webBean.openURL();
         }
      }
      // On deselect, attempt to close URL.
      else
      {
         // Likewise, setSelected(false) for STATE_CLOSED arrives here, and this check prevents a
         // redundant tourClose.
         if (webBean.getState() != WebBean.STATE_CLOSED)
            webBean.tourClose();
      }
	}

}
