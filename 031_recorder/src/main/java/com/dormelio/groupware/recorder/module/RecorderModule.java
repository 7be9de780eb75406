package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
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

public class RecorderModule
    extends ModuleAdapter
{
    private static I18n i18n = new I18n(RecorderModule.class);

    /** Bean providing the recorder user interface */
    private RecorderBean rBean = null;
    /** The current client list */
    private ClientList clients = null;

    /** Constructor */
    public RecorderModule()
    {
        super("Recorder");

        VersionManager.getInstance().registerComponent(this);

        registerModuleType(3);
        registerTitleAndMnemonic(i18n.getString("RecorderModule.title"));
    }


    /**
     * Offline configuration is not possible with the Recorder module. For that reason a
     * ModuleInapplicableException is always thrown.
     *
     * @throws ModuleInapplicableException thrown because the Recorder module can't be
     *                                     configured offline.
     */
    public void configure()
        throws ModuleInapplicableException
    {
        // This is always thrown: the module can only be configured with a live client.
        throw new ModuleInapplicableException("The "
            + getClass().getName()
            + " module is inapplicable offline.");
    }


    /**
     * Configure the module with the client and parent frame, create the bean and
     * register listeners.
     *
     * @param theClient the client instance to listen to
     * @param top       the top level frame this module is within
     */
    public void configure(Client theClient, Frame top)
    {
        this.clients = theClient.getClientList();
        this.rBean = new RecorderBean();
        rBean.setAppFrame(top);
        rBean.setClient(theClient);

        clients.addPropertyChangeListener("chair", this);
        // Only chair and forced decide whether the menu items show. recorder.enabled changes are
        // followed by the bean itself.
        clients.addPropertyChangeListener("recorder.forced", this);

        setBean(rBean);
    }


    /**
     * Deregister all listeners in order to prevent notifications from being sent during
     * and after the tear down.
     */
    public void unconfigure()
    {
        // Calls made when the module is not configured return at once, so repeated calls do
        // nothing.
        if (!isConfigured())
        {
            return;
        }

        clients.removePropertyChangeListener("chair", this);
        clients.removePropertyChangeListener("recorder.forced", this);
        // The list is dropped only after both listeners are removed from it.
        clients = null;
        setBean(null);
    }


    /**
     * Handle property change events. Detects when the chair or the forced property
     * changes and updates the menu items.
     *
     * @param e property change event to be handled
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        super.propertyChange(e);
        if (e.getPropertyName().equals("chair")
                ||
                e.getPropertyName().equals("recorder.forced"))
        {
            Chair chair = ChairProtocol.getChair(clients);
            JMenuItem clear = rBean.getClearMenuItem();
            JMenuItem record = rBean.getRecordMenuItem();
            boolean wasVisible = false;
            boolean isVisible = false;
            boolean forced = true;

            if (app != null)
            {
                wasVisible = app.isInterfaceItemVisible(this, record);
            }

            if (clients != null)
            {
                forced =
                    clients.getProperty(RecorderProtocol.FORCED_PROPERTY, true);
            }
            // Menu items appear only for the chair when recording is not forced. With no client
            // list, forced stays true and the items stay hidden.
            isVisible = chair.isMe() && !forced ? true : false;

            // Comparing with the current visibility keeps items from being added twice, or removed
            // when they are not there.
            if (isVisible && !wasVisible)
            {
                app.addInterfaceItem(this, 1, 2,
                    record);
                app.addInterfaceItem(this, 1, 2,
                    clear);
            }
            else if (!isVisible && wasVisible)
            {
                // Removal runs in the reverse order of addition.
                app.removeInterfaceItem(this, 1,
                    2, clear);
                app.removeInterfaceItem(this, 1,
                    2, record);
            }
        }
    }
}
