package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

public class StartTimeModule extends ModuleAdapter
{
    /**
     * create an instance of this module.
     */
    public StartTimeModule()
    {
        super("StartTime");
        // Register with the version manager
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(1);
    }

    /**
     * offline this module is inapplicable.
     */
    public void configure() throws ModuleInapplicableException
    {
        // Throwing here keeps the module out of offline use, since it needs a client connection.
        throw new ModuleInapplicableException
                ("StartTime module is not applicable offline.");
    }

    /**
     * configure this module by instantiating a bean.
     */
    public void configure(Client theClient, Frame top)
    {
        // The bean gets its frame and client before the module takes it and registers it as an
        // interface item.
        StartTimeBean stb = new StartTimeBean();
        stb.setAppFrame(top);
        stb.setClient(theClient);

        setBean(stb);

        registerInterfaceItem(4,
                              10,
                              stb);
    }
}
