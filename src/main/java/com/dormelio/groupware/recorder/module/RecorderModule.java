package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;

import javax.swing.JMenuItem;

/**
 * <p>Implement recorder functionality, including the manually
 * started and stopped mode.</p>
 *
 */
public class RecorderModule extends ModuleAdapter
{
    private static I18n i18n =
        new I18n(RecorderModule.class);

    /** RecorderBean for this module */
    private RecorderBean rBean = null;

    /** Client list for this module/session */
    private ClientList clients = null;


    /**
     * Create the recorder module
     */
    public RecorderModule()
    {
        super("Recorder");

        // Register this component with the VersionManager so that the
        // build version can be identified.
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(ModularApp.MOD_STATUS);
        registerTitleAndMnemonic(i18n.getString("RecorderModule.title"));
    }

    /**
     * Configuration check that just throws an exception telling
     * the module manager that the module is inapplicable in the
     * current context.
     *
     * @throws ModuleInapplicableException The ModuleInapplicableException.
     */
    public void configure() throws ModuleInapplicableException
    {
        // This always throws, so the module is usable only through configure(Client, Frame).
        throw new ModuleInapplicableException("The " +
            getClass().getName() + " module is inapplicable offline.");
    }


    /**
     * Configure the recorder module.
     *
     * @param theClient  the client to use for this module
     * @param top        the top level frame containing the application
     */
    public void configure(final Client theClient, final Frame top)
    {
        // clients must be set before the listeners below are added, because propertyChange reads
        // it.
        clients = theClient.getClientList();
        rBean = new RecorderBean();
        rBean.setAppFrame(top);
        rBean.setClient(theClient);

        // The module watches these properties on its own, because it owns the menu items, while
        // the bean updates its own widgets.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener(RecorderProtocol.FORCED_PROPERTY,
                                          this);

        setBean(rBean);
    }

    /**
     * Unconfigure the recorder module.
     */
    public void unconfigure()
    {
        if (!isConfigured())
        {
            return;
        }

        clients.removePropertyChangeListener("chair", this);
        clients.removePropertyChangeListener(RecorderProtocol.FORCED_PROPERTY,
                                             this);


        clients = null;

        setBean(null);
    }

    /**
     * Passes the event on to the ModuleAdapter, then shows or hides the
     * recorder menu items when the chair or the forced state changes.
     *
     * @param e  the event indicating the change.
     */
    public void propertyChange(final PropertyChangeEvent e)
    {
        super.propertyChange(e);

        if (e.getPropertyName().equals("chair")
            || e.getPropertyName().equals(RecorderProtocol.FORCED_PROPERTY))
        {
            Chair chair = ChairProtocol.getChair(clients);

            JMenuItem clear = rBean.getClearMenuItem();
            JMenuItem record = rBean.getRecordMenuItem();

            // Forced defaults to true, so the items stay hidden when there is no client list, and
            // they count as not shown when app is null.
            boolean wasVisible = false;
            boolean isVisible = false;
            boolean forced = true;

            if (app != null)
            {
                wasVisible = app.isInterfaceItemVisible(this, record);
            }

            if (clients != null)
            {
                forced = clients.getProperty(RecorderProtocol.FORCED_PROPERTY,
                                             true);
            }

            // The menu items appear only for an unforced Chair, the same rule the bean uses for
            // its buttons.
            isVisible = chair.isMe() && !forced;

            // Only add if now visible, but wasn't before.
            if (isVisible && !wasVisible)
            {
                // Record is added before clear, and they are removed in the reverse order.
                app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, record);

                app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, clear);
            }
            // or remove if now not visible, but was before.
            else if (!isVisible && wasVisible)
            {
                app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, clear);

                app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, record);
            }
        }
    }

}
