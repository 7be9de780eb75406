package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

public class StartTimeModule
	extends ModuleAdapter
{
/**
 * Instantiate a new StartTimeModule.  Upon creation, the
 * module is registered with the version manager and its
 * module type is registered.
 */
	public StartTimeModule()
	{
		super("StartTime");

		VersionManager versionManager = VersionManager.getInstance();
		versionManager.registerComponent(this);

		registerModuleType(ModularApp.MOD_HIDDEN);
	}

/**
 * See {@link ModuleAdapter#configure() configure()}.
 */
	public void configure()
		throws ModuleInapplicableException
	{
		// Always refuses offline use, so the bean exists only when a live client is given.
		throw new ModuleInapplicableException(
				"StartTime module is not applicable offline.");
	}

/**
 * See {@link ModuleAdapter#configure(Client,Frame)
 * configure(Client,Frame)}.
 */
	public void configure(Client theClient, Frame topFrame)
	{
		// The bean gets its frame and client before it is handed to the module and registered as
		// an interface item.
		final StartTimeBean stb = new StartTimeBean();
		stb.setAppFrame(topFrame);
		stb.setClient(theClient);
		setBean(stb);

		registerInterfaceItem(ModularApp.UI_STATUS_BAR, ModularApp.UI_MONITOR_ITEM, stb);
	}
}
