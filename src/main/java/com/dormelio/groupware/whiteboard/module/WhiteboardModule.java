/*
 * Plugs a whiteboard into a modular application by wrapping a WhiteboardBean and registering its
 * menu, toolbar, status-bar and user-column items with the host app. configure(Client, Frame)
 * creates the bean and stores the frame, so it has to run before installHook, start and any
 * checkArgument option that sets a bean property. Command-line arguments queue palette entries and
 * set bean options. start() then runs a daemon thread that builds the palette set into static
 * fields. That thread holds the addedPalettes monitor while it works, and when it ends it enables
 * the palette edit menu on the Swing thread only if loading succeeded.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.TempFile;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.imageLoading.PaletteBuilderDialog;
import com.dormelio.gui.imageLoading.PaletteOrganizeDialog;
import com.dormelio.gui.imageLoading.Palettes;
import com.dormelio.gui.imageLoading.PalettesFileListEntry;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.Resource;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.VersionManager;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

public class WhiteboardModule extends ModuleAdapter
	implements ActionListener, ItemListener, ParticipantSelectionListener
{

	private static I18n i18n = new I18n(new Object(){});


	/**
	 * Palette entries from arguments and from the bundled resource. Created lazily by addPalette
	 * and passed to Palettes.palettesFactory as is, so it may still be null there.
	 */
	private ArrayList paletteArgumentURLS = null;


	/**
	 * File paths of extra palettes, read by the loader thread, which also locks on this list while
	 * loading. It is static, so every instance shares it.
	 */
	public static ArrayList addedPalettes = new ArrayList();

	/**
	 * Volatile because the loader thread writes these fields while the UI thread reads them.
	 */
	private static volatile boolean palettesLoaded = false;
	private static volatile Thread paletteLoader = null;


	public static Palettes palettes = null;
	public static Properties properties = null;
	public static String addedPalettesKey = null;

	/**
	 * Used as the kind argument when the palette menu items are added.
	 */
	public static int menuLocation = ModularApp.UI_CONFIGURATION_ITEM;

	private ImageIcon hdr = i18n.getIcon("WhiteboardModule.headerIcon");
	private ImageIcon access = i18n.getIcon("WhiteboardModule.accessIcon");
	private ImageIcon active = i18n.getIcon("WhiteboardModule.activeIcon");
	private ImageIcon off = i18n.getIcon("WhiteboardModule.offIcon");
	private ImageIcon offActive = i18n.getIcon("WhiteboardModule.offActive");
	private ImageIcon tool = i18n.getIcon("WhiteboardModule.toolIcon");

	private JCheckBoxMenuItem menuBtn = new JCheckBoxMenuItem(
		i18n.getString("WhiteboardModule.showMenu"));
	private JToggleButton toolBtn = new JToggleButton(tool);

	private JMenuItem paletteEditMenu = new JMenuItem();
	private JMenuItem paletteBuilderMenu = new JMenuItem();


	private PaletteOrganizeDialog paletteOrganizeDialog = null;
	private PaletteBuilderDialog paletteBuilderDialog = null;

	boolean enablePalettes = true;
	/**
	 * Set once the palette menu items have been added, so they are never added twice.
	 */
	boolean palettesMenuConfigured = false;

	/**
	 * Resource copied to a temporary jar in start() and added as a palette source when it exists.
	 */
	String paletteResource =
		i18n.getString("WhiteboardModule.paletteResource");


	private WhiteboardBean whiteboardBean = null;

	private Frame appFrame = null;

	public WhiteboardModule()
	{
		super("Whiteboard");

		VersionManager.getInstance().registerComponent(this);

		registerModuleType(ModularApp.MOD_CONTENT);
		registerTitleAndMnemonic(
			i18n.getString("WhiteboardModule.columnName"));
		registerSelectionListener(this);

		menuBtn.addItemListener(this);
		toolBtn.addItemListener(this);
		Mnemonic.setTextAndMnemonic(paletteEditMenu, i18n.getString(
			"WhiteboardModule.paletteEditMenuText"));
		paletteEditMenu.addActionListener(this);
		// Stays disabled until a palette load finishes without throwing.
		paletteEditMenu.setEnabled(false);
		Mnemonic.setTextAndMnemonic(paletteBuilderMenu, i18n.getString(
			"WhiteboardModule.paletteBuilderMenuText"));
		paletteBuilderMenu.addActionListener(this);

		registerIcon(tool);
		registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM,
			menuBtn);
		registerInterfaceItem(ModularApp.UI_TOOLBAR,
			ModularApp.UI_VISIBILITY_ITEM, toolBtn);

	}

	/**
	 * Install the Module features.
	 */
	@Override
	public void installHook()
	{
		// A null frame means configure(Client, Frame) has not run; the stack trace is only a
		// diagnostic and execution continues.
		if (appFrame == null)
			Thread.dumpStack();
		whiteboardBean.setAppFrame(appFrame);
	}

	/**
	 * UnInstall the Module features.
	 */
	@Override
	public void uninstallHook()
	{

	}

	/**
	 * Apply the current palette menu setting.
	 */
	public void enablePalettes()
	{
		// Reapplies the stored flag; the private overload adds the menu items at most once.
		enablePalettes(enablePalettes);
	}

	/**
	 * Show or hide an interface item.
	 *
	 * @param show    true to add the item, false to remove it
	 * @param where   the location to put/find the item
	 * @param kind    the kind of item (menu, toolbox, etc.)
	 * @param what    the item to act on
	 */
	public void showItem(boolean show, int where, int kind, Component what)
	{
		// Any exception from the app is logged with the full context rather than thrown, so
		// callers go on after a failed add or remove.
		try
		{
			if (show)
				app.addInterfaceItem(this, where, kind, what);
			else
				app.removeInterfaceItem(this, where, kind, what);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "showItem", ex, true,
				"showItem - app: " + app + ", this: " + this
					+ ", where: " + where + ", kind: " + kind
					+ ", what: " + what);
		}
	}

	/**
	 * Return the ModularApp parent
	 *
	 * @return the ModularApp app
	 */
	public ModularApp getApp()
	{
		return app;
	}

	/**
	 * Not supported; the module must be configured with a client and frame.
	 */
	@Override
	public void configure()
	{
		// Always throws; the module needs the two-argument configure.
		throw new RuntimeException("Not suitable for standalone invocation.");
	}

	/**
	 * Unconfigure the module.
	 */
	public void unconfigure()
	{
		super.unconfigure();
	}


	/**
	 * Called when the ParticipantSelection changes.
	 *
	 * @param       e ParticipantSelectionEvent.
	 * @precondition  True.
	 * @postcondition data updated to reflect changes to specified attributes.
	 */
	public void participantSelectionChanged(ParticipantSelectionEvent e)
	{
		// Type 1 passes the event's selector to the bean, type 2 clears it, and type 3 forwards
		// the whole event; any other type is ignored.
		switch (e.getType())
		{
			case 1:
				whiteboardBean.setParticipantSelector(
					e.getParticipantSelector());
				break;
			case 2:
				whiteboardBean.setParticipantSelector(null);
				break;
			case 3:
				whiteboardBean.selectionNotification(e);
				break;
		}
	}

	/**
	 * Configure the module for use in an application.
	 */
	public void configure(Client client, Frame top)
	{
		this.appFrame = top;
		// A fresh bean is made on each call and set as the module's bean before it gets this
		// module and the client.
		whiteboardBean = new WhiteboardBean();
		setBean(whiteboardBean);
		whiteboardBean.setModule(this);
		whiteboardBean.setClient(client);

		WhiteboardInfoColumn col = new WhiteboardInfoColumn(
			i18n.getString("WhiteboardModule.columnName"), hdr, top);
		col.setIcons(off, offActive, access, active, hdr);

		// The info column gets the five state icons loaded when the module was built.
		registerUserInfoColumn(col);

	}

	public void actionPerformed(ActionEvent e)
	{

		if (e.getSource() == paletteEditMenu)
		{
			// The organize dialog is built once and then reused, but only after palettes have
			// loaded; before that an error message is shown and no dialog is cached.
			if (paletteOrganizeDialog == null)
			{
				if (!isPaletteLoadComplete())
				{
					ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, whiteboardBean,
						i18n.getString("WhiteboardModule.paletteLoadIncompleteMsg"),
						i18n.getString("WhiteboardModule.paletteLoadIncompleteTitle"),
						ModalDialog.ERROR_MESSAGE);
					return ;
				}

				paletteOrganizeDialog = new PaletteOrganizeDialog(
					getBean().getAppFrame(),
					i18n.getString("WhiteboardModule.paletteOrganizeDialogTitle"),
					addedPalettes, palettes, addedPalettesKey);
			}
			paletteOrganizeDialog.show(true);
		}
		else if (e.getSource() == paletteBuilderMenu)
		{
			// This local hides the field, so each click builds a new builder dialog and the field
			// stays null.
			PaletteBuilderDialog paletteBuilderDialog =
				new PaletteBuilderDialog(getBean().getAppFrame(),
				i18n.getString("WhiteboardModule.paletteBuilderDialogTitle"), false);
			paletteBuilderDialog.show(true);
		}
	}

	public void itemStateChanged(ItemEvent e)
	{
		visibilityItemStateChanged(e);
	}

	/**
	 * Returns true when the argument was used; the palette and load options also take the next
	 * token from the iterator. Two separate if chains are checked, so one call can match in both.
	 * For example, a palette option followed by "a.jar" queues an entry with name and URL "a.jar"
	 * and returns true. A palette option with no further token returns false.
	 */
	public boolean checkArgument(String arg, Iterator argIter)
		throws IllegalArgumentException
	{
		boolean accepted = false;

		String paletteArgument = i18n.getString(
			"WhiteboardModule.paletteArgument");

		if (arg.equals(paletteArgument))
		{
			if (argIter.hasNext())
			{
				String name = (String) argIter.next();
				// The next token has already been taken when this check throws for a value that
				// starts with a dash.
				if (name.startsWith("-"))
					throw new IllegalArgumentException(
						"No arguments for " + paletteArgument);


				// An empty value is still accepted but queues nothing.
				if (!name.equals(""))
				{
					PalettesFileListEntry entry =
						new PalettesFileListEntry(name, name);
					addPalette(entry);
				}
				accepted = true;
			}

		}
		else if (arg.equals(i18n.getString(
			"WhiteboardModule.autoScaleArgument")))
		{
			whiteboardBean.setAutoScale(true);
			accepted = true;
		}
		else if (arg.equals(i18n.getString(
			"WhiteboardModule.notAutoScaleArgument")))
		{
			whiteboardBean.setAutoScale(false);
			accepted = true;
		}

		if (arg.equals(i18n.getString("WhiteboardModule.loadArgument")))
		{
			if (argIter.hasNext())
			{
				accepted = true;
				String preloadFile = (String) argIter.next();
				// A preload that reports failure stops argument handling with a localized
				// RuntimeException naming the file.
				if (!whiteboardBean.preload(preloadFile))
					throw new RuntimeException(i18n.getString(
						"WhiteboardModule.badPreload", preloadFile));

			}
		}
		else if (arg.equals(i18n.getString(
			"WhiteboardModule.scaleButtonsArgument")))
		{
			accepted = true;
			whiteboardBean.setScaleButtons(true);
		}
		else if (arg.equals(i18n.getString("WhiteboardModule.notFollow")))
		{
			accepted = true;
			whiteboardBean.setFollowDefault(false);
		}
		else if (arg.equals(i18n.getString("WhiteboardModule.follow")))
		{
			accepted = true;
			whiteboardBean.setFollowDefault(true);
		}

		return accepted;
	}


	private void addPalette(PalettesFileListEntry entry)
	{
		// Entries with an empty URL are dropped.
		if (!entry.getURL().equals(""))
		{
			if (paletteArgumentURLS == null)
				paletteArgumentURLS = new ArrayList();

			paletteArgumentURLS.add(entry);
		}
	}

	private void enablePalettes(boolean enablePalettes)
	{
		this.enablePalettes = enablePalettes;
		// The menu items are added at most once. Passing false records the flag but never removes
		// the items.
		if (enablePalettes && !palettesMenuConfigured)
		{
			showItem(enablePalettes, ModularApp.UI_MENU,
				menuLocation, paletteEditMenu);
			showItem(enablePalettes, ModularApp.UI_MENU,
				menuLocation, paletteBuilderMenu);
			palettesMenuConfigured = true;
		}
	}

	/**
	 * True only after a loader thread has processed every added path without throwing.
	 */
	public static boolean isPaletteLoadComplete()
	{
		return palettesLoaded;
	}

	/**
	 * Start up the Whiteboard, including loading the palette files
	 */
	@Override
	public void start()
	{
		// The bundled resource below is added to paletteArgumentURLS before the thread starts, so
		// the loader sees it.
		whiteboardBean.start();
		// Reset so the edit dialog refuses to open while this load runs.
		palettesLoaded = false;

		paletteLoader = new Thread(new Runnable()
		{
			public void run()
			{
				// The Debug lock calls bracket the synchronized block for lock tracing.
				Debug.lockEnter(this, "paletteLoadThread",
					"paletteLock", addedPalettes);
				try
				{
					synchronized (addedPalettes)
					{
						if (UtilDebug.PALETTE_LOAD.show())
							Debug.message(this, "run",
								"pkg=com.dormelio.util.imageLoading.palette,"
									+ "urls=" + paletteArgumentURLS + ",added="
									+ addedPalettes);

						// Builds the palette set from the package name, the argument entries, the
						// properties and the key; the result replaces the shared static reference.
						palettes = Palettes.palettesFactory(
							"com.dormelio.util.imageLoading.palette",
							paletteArgumentURLS, false, null, properties,
							addedPalettesKey);

						Iterator iter = addedPalettes.iterator();

						while (iter.hasNext())
						{
							String path = (String)iter.next();
							File file = new File(path);
							// Paths that are missing or are not regular files are skipped and
							// logged only when palette-load debugging is on.
							if (file.isFile() && file.exists())
							{
								if (UtilDebug.PALETTE_LOAD.show())
									Debug.message(this, "run",
										"loading palette: " + file);

								palettes.loadPaletteFile(file, true);
							}
							else
							{
								if (UtilDebug.PALETTE_LOAD.show())
									Debug.message(this, "run",
										"skipping palette: " + file);
							}
						}

						palettesLoaded = true;
					}
				}
				catch (Throwable t)
				{
					// Any failure, errors included, leaves the flag false, so the edit menu stays
					// disabled.
					palettesLoaded = false;
					Debug.exception(this, "run", t, false,
						"attempting palette load");
				}
				finally
				{
					Debug.lockLeave(this, "paletteLoadThread",
						"paletteLock", addedPalettes);
					Debug.lockEnter(this, "paletteLoadThread",
						"loaderThreadLock", this);
					try
					{
						// Here this is the anonymous Runnable, so the loader clears the shared
						// thread field and wakes any threads waiting on that runnable's monitor.
						synchronized (this)
						{
							paletteLoader = null;
							notifyAll();
						}
					}
					finally
					{
						Debug.lockLeave(this, "paletteLoadThread",
							"loaderThreadLock", this);
					}

					// The menu state is changed on the Swing event thread and follows the flag
					// whatever the outcome.
					Debug.swingInvokeLater(new Runnable()
					{
						public void run()
						{
							paletteEditMenu.setEnabled(palettesLoaded);
						}
					});
				}

				if (UtilDebug.PALETTE_LOAD.show())
					Debug.message(this, "run", "exiting...");
			}
		}, "Palette Loader");

		if (paletteResource != null)
		{
			try
			{
				Resource libRes = new Resource(paletteResource);
				if (libRes != null && libRes.exists())
				{
					// The resource is saved as defaultPalettes.jar in the platform temp directory
					// and marked for deletion on exit.
					File tempDir = Platform.getTempDir();
					File palette = new File(tempDir.getAbsolutePath(),
						"defaultPalettes.jar");
					String pathName = palette.getAbsolutePath();
					TempFile.deleteOnExit(palette);
					if (UtilDebug.PALETTE_LOAD.show())
						Debug.message(this, "start",
							"Saving " + libRes.find() + " to " +
							pathName);

					libRes.save(pathName);

					// This URL is used only in the debug output below.
					URL fileURL = new URL("file", "", pathName);

					// Name is the saved file path; URL is the resource path.
					PalettesFileListEntry entry =
						new PalettesFileListEntry(pathName, libRes.getPath());
					addPalette(entry);
					if (UtilDebug.PALETTE_LOAD.show())
						System.out.println("WhiteboardModule, " +
							"palettesFileListEntry: " + entry +
							"\n    fileURL: " + fileURL +
							"\n    protocol: " + fileURL.getProtocol() +
							"\n    file: " + fileURL.getFile());

				}
			}
			catch (IOException ex)
			{
			}
		}

		// A daemon thread does not keep the JVM alive if loading is still running at exit.
		paletteLoader.setDaemon(true);
		paletteLoader.setPriority(Thread.NORM_PRIORITY);
		paletteLoader.start();


		// The listener lets propertyChange show or hide the media cache monitor when the memory
		// debug flag changes.
		WhiteboardDebug.MEMORY.addPropertyChangeListener(this);
		showMemStatus(WhiteboardDebug.MEMORY.show());

	}

	/**
	 * Shut down the whiteboard.
	 */
	@Override
	public void stop()
	{
		// Passing false only records the flag, so the palette menu items stay installed.
		enablePalettes(false);
		whiteboardBean.stop();
		whiteboardBean.uninstall();

		showMemStatus(false);
		WhiteboardDebug.MEMORY.removePropertyChangeListener(this);

	}

	private void showMemStatus(boolean show)
	{
		// Assumes the registered bean is the WhiteboardBean set in configure.
		WhiteboardBean wbb = (WhiteboardBean)getBean();
		showItem(show, ModularApp.UI_STATUS_BAR,
			ModularApp.UI_MONITOR_ITEM, wbb.getMediaCacheMonitor());
	}

	/**
	 * Called when a property changes.
	 *
	 * @param       e PropertyChangeEvent
	 * @precondition  true.
	 * @postcondition Updates UI components to match changes made by
	 *                event.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		// Changes from any DebugFlag re-check the memory flag; other events go to the superclass.
		if (e.getSource() instanceof DebugFlag)
			showMemStatus(WhiteboardDebug.MEMORY.show());
		else
			super.propertyChange(e);
	}
}
