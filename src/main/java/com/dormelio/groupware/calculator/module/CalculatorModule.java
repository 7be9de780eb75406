package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * The <code>CalculatorModule</code> class wraps the graphing calculator
 * (<code>CalculatorBean</code>) as a module: a menu item and a tool button
 * show and hide it, and in a session the bean's follow-the-instructor lock
 * sits in the Tools menu.
 */
public class CalculatorModule extends ModuleAdapter implements ItemListener
{
    private I18n i18n = new I18n(this);

    private ImageIcon tool = null;
    private CalculatorBean bean = null;
    private JCheckBoxMenuItem viewMenu = null;
    private JToggleButton viewTool = null;

    /**
     * Construct the calculator module.
     */
    public CalculatorModule()
    {
        super("Calculator");
        VersionManager.getInstance().registerComponent(this);
        // A window of its own, sized to the calculator.
        registerModuleType(ModularApp.MOD_INDEPENDENT);
        registerTitleAndMnemonic(i18n.getString("CalculatorModule.title"));

        tool = i18n.getIcon("CalculatorModule.toolIcon");
        viewMenu = new CCheckBoxMenuItem(i18n.getString("CalculatorModule.showMenuItem"));
        viewMenu.setToolTipText(i18n.getString("CalculatorModule.showTip"));
        viewTool = new JToggleButton(tool);
        viewTool.setToolTipText(i18n.getString("CalculatorModule.showTip"));
        viewTool.setPreferredSize(new Dimension(28, 28));

        // Both visibility controls share this listener.
        viewMenu.addItemListener(this);
        viewTool.addItemListener(this);

        registerIcon(tool);
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, viewMenu);
        registerInterfaceItem(ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, viewTool);
    }

    /**
     * Configure the module to run alone: a private calculator only.
     */
    public void configure()
    {
        setBean(makeBean(null, null));
    }

    /**
     * Configure the module to run in a session.
     *
     * @param  client  a reference to the client.
     * @param  top     a reference to the owner frame.
     */
    public void configure(Client client, Frame top)
    {
        setBean(makeBean(client, top));
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, bean.getLockMenuItem());
    }

    /**
     * Builds the bean (joined to the client, if any) on the event thread, and waits until the
     * updates of its fields that it queues there are done: the window's layout of the bean on
     * another thread would deadlock with them.
     */
    private CalculatorBean makeBean(final Client client, final Frame top)
    {
        Debug.swingInvokeAndWait(new Runnable()
        {
            public void run()
            {
                bean = new CalculatorBean();
                if (client != null) {
                    bean.setAppFrame(top);
                    bean.setClient(client);
                }
            }
        });
        Debug.swingInvokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
        return bean;
    }

    /**
     * Handle the check/uncheck events of the visibility controls.
     */
    public void itemStateChanged(ItemEvent e)
    {
        visibilityItemStateChanged(e);
    }

    /**
     * Hides the calculator when its frame is closed.
     */
    public void requestClose()
    {
        visibilityItemStateChanged(false);
    }
}
