/*
 * Base implementation of Module that stores what a subclass registers (title, mnemonic, interface
 * items, hot keys, participant column, icon, type) and replays it into a ModularApp when install
 * is called. Registrations made after install reach the app only on a later install. The bean
 * given to setBean serves as the module's component and as its configured flag, and changes to its
 * printable, saveable or loadable properties make the app refresh its UI. Visibility is stored by
 * the app, not here, so setVisible needs both a bean and an installed app. UI status listeners are
 * kept in a list that is replaced on each change, letting fire iterate without taking the lock.
 */
package com.dormelio.groupware;

import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

public abstract class ModuleAdapter
implements Module, PropertyChangeListener
{
	/**
	 * Null while not installed; install sets it, uninstall clears it, and isInstalled tests it.
	 */
	protected ModularApp app = null;
    /**
     * Doubles as the returned component and as the configured flag.
     */
    private ApplicationBean bean = null;
    private String modName = null;
    private Icon icon = null;
    private ArrayList interfaceItems = new ArrayList();
    /**
     * ModuleHotKeyInfo entries; each one's hotKey is filled in by install.
     */
    private ArrayList hotKeys = new ArrayList();
	private boolean transientModule = false;
    private ParticipantInfoColumn column = null;
    private boolean autoShowColumn = false;
    /**
     * Stops visibilityItemStateChanged from re-entering when it changes a toggle's selection.
     */
    private boolean recursive = false;

    private int moduleType = ModularApp.MOD_HIDDEN;
    private ParticipantSelectionListener selectionListener = null;

    private boolean nonlinear = false;

    private String title = null;
    private Character mnemonic = null;

	/**
	 * Never changed in place: add and remove swap in a new copy, so readers holding the old list
	 * see a stable snapshot.
	 */
	private ArrayList modStatusListeners = new ArrayList();
	private final Object modStatusLocker = new Object();

    public ModuleAdapter(String modName)
    { this.modName = modName;
    }

    //
    // These registration methods persist the assignment of specific objects
    // to be identified as a given type to a module (i.e. menu/toolbar usage).
    //

    protected void registerInterfaceItem(int loc, int type, Component c)
    { interfaceItems.add(new ModuleInterfaceItemInfo(loc, type, c));
    }

	protected void registerHotKey(String name, String desc, Runnable action,
		int defaultKey, int defaultMod)
	{ hotKeys.add(new ModuleHotKeyInfo(name, desc, action, defaultKey, defaultMod));
	}

    /**
     * Only one column is kept; a later call replaces it, and this form shows it together with the
     * module.
     */
    protected void registerUserInfoColumn(ParticipantInfoColumn col)
    { column = col;
      autoShowColumn = true;
    }

    protected void registerUserInfoColumn(ParticipantInfoColumn col,
                                          boolean autoShow)
    { column = col;
      autoShowColumn = autoShow;
    }

    protected void registerIcon(Icon icon)
    { this.icon = icon;
    }

    protected void registerModuleType(int type)
    { moduleType = type;
    }

    protected void registerSelectionListener(ParticipantSelectionListener lst)
    { selectionListener = lst;
    }

	/**
	 * Returns null before install, because hotKey is set only there, and when no entry matches;
	 * name must not be null.
	 */
	protected ManagedHotKey getHotKey(String name)
	{
		Iterator i = hotKeys.iterator();
		while(i.hasNext())
		{
			ModuleHotKeyInfo inf = (ModuleHotKeyInfo)i.next();
			if(name.equals(inf.name))
				return(inf.hotKey);
		}
		return(null);
	}

	protected void registerTitle(String title)
	{ this.title = title;
	}

	protected void registerMnemonic(char mnemonic)
	{ this.mnemonic = new Character(mnemonic);
	}

	protected void registerTitleAndMnemonic(String title, char mnemonic)
	{ this.title = title;
	  this.mnemonic = new Character(mnemonic);
	}

	/**
	 * Both the title and the mnemonic are taken from the one mixed string by Mnemonic.
	 */
	protected void registerTitleAndMnemonic(String mixed)
	{ title = Mnemonic.getText(mixed);
	  mnemonic = new Character(Mnemonic.getMnemonic(mixed));
	}

    public String getModuleName()
    { return(modName);
    }

    public Component getComponent()
    { return(bean);
    }

    public Icon getIcon()
    { return(icon);
    }

    public int getModuleType()
    { return(moduleType);
    }

    public ModularApp getApplication()
    { return(app);
    }

    /**
     * A transient module is closable but not iconifiable, and a permanent one the reverse;
     * resizable, maximizable and inset are always TRUE, and any other id gives null.
     */
    public Object getLayoutHint(int which)
    { switch(which)
      { case LAYOUT_IS_RESIZABLE:
        case LAYOUT_IS_MAXIMIZABLE:
          return(Boolean.TRUE);
        case LAYOUT_IS_INSET:
          return(Boolean.TRUE);
        case LAYOUT_IS_CLOSABLE:
          return(isTransient() ? Boolean.TRUE : Boolean.FALSE);
		case LAYOUT_IS_ICONIFIABLE:
		  return(!isTransient() ? Boolean.TRUE : Boolean.FALSE);
        default:
          return(null);
      }
    }

    public ParticipantSelectionListener getSelectionListener()
    { return(selectionListener);
    }


	public void addModuleUIStatusListener(ModuleUIStatusListener lst)
	{
	Debug.lockEnter(this, "addModuleUIStatusListener", "modStatusLocker", modStatusLocker);
	  // A listener already present is not added twice.
	  synchronized(modStatusLocker)
	  { if(!modStatusListeners.contains(lst))
		{ ArrayList list = new ArrayList(modStatusListeners);
		  list.add(lst);
		  modStatusListeners = list;
		}
	  }
	Debug.lockLeave(this, "addModuleUIStatusListener", "modStatusLocker", modStatusLocker);
	}

	public void removeModuleUIStatusListener(ModuleUIStatusListener lst)
	{
	Debug.lockEnter(this, "removeModuleUIStatusListener", "modStatusLocker", modStatusLocker);
	  synchronized(modStatusLocker)
	  { if(modStatusListeners.contains(lst))
		{ ArrayList list = new ArrayList(modStatusListeners);
		  list.remove(lst);
		  modStatusListeners = list;
		}
	  }
	Debug.lockLeave(this, "removeModuleUIStatusListener", "modStatusLocker", modStatusLocker);
	}

	public boolean hasModuleUIStatusListeners()
	{ return(!modStatusListeners.isEmpty());
	}

	/**
	 * Walks whichever list is current when the call starts, so a listener added during delivery
	 * waits for the next event. Each listener's failure, including the IllegalArgumentException
	 * thrown for an unknown element, is caught and logged so later listeners are still called;
	 * with no listeners nothing is checked.
	 */
	public void fireModuleUIStatusListener(ModuleUIStatusEvent ev)
	{ ModuleUIStatusListener lst = null;
	  Iterator it = modStatusListeners.iterator();
	  while(it.hasNext())
	  { try
		{ lst = (ModuleUIStatusListener)it.next();
		  switch(ev.getElement())
		  { case ModuleUIStatusEvent.CONTAINER_ELEMENT:
			  lst.moduleContainerChanged(ev);
			  break;
			case ModuleUIStatusEvent.PARENT_ELEMENT:
			  lst.moduleParentChanged(ev);
			  break;
			case ModuleUIStatusEvent.COLUMN_ELEMENT:
			  lst.moduleColumnChanged(ev);
			  break;
			case ModuleUIStatusEvent.MENU_ELEMENT:
			  lst.moduleMenuChanged(ev);
			  break;
			case ModuleUIStatusEvent.PI_MENU_ELEMENT:
			  lst.moduleParticipantMenuChanged(ev);
			  break;
			case ModuleUIStatusEvent.TOOLBAR_ELEMENT:
			  lst.moduleToolbarChanged(ev);
			  break;
			case ModuleUIStatusEvent.STATUS_BAR_ELEMENT:
			  lst.moduleStatusBarChanged(ev);
			  break;
			case ModuleUIStatusEvent.AUX_CON_ELEMENT:
			  lst.moduleAuxControllerChanged(ev);
			  break;
			case ModuleUIStatusEvent.AUX_CON_CONTENT_ELEMENT:
			  lst.moduleAuxContentChanged(ev);
			  break;
			default:
			  throw(new IllegalArgumentException("Invalid UI element in status event: " + ev));
		  }
		}
		catch(Throwable t)
		{ Debug.exception(this, "fireModuleUIStatusListener", t, true);
		}
	  }
	}

    /**
     * The app is stored first because setVisible and the hooks need it. After that come title and
     * mnemonic, interface items, hot keys, initial visibility, installHook and finally updateUI.
     */
    public final void install(ModularApp app)
    {
		this.app = app;

		// automatic registrations
		if(title != null)
		  app.setModuleTitle(this, title);
		if(mnemonic != null)
		  app.setModuleMnemonic(this, mnemonic.charValue());

		// stored registration
		Iterator i = interfaceItems.iterator();
		while(i.hasNext())
		{ ModuleInterfaceItemInfo inf = (ModuleInterfaceItemInfo)i.next();
		  // Visibility items are only installed for transient modules
		  if(!isTransient() && inf.type == ModularApp.UI_VISIBILITY_ITEM)
			continue;
		  app.addInterfaceItem(this, inf.loc, inf.type, inf.item);
		}
		i = hotKeys.iterator();
		while(i.hasNext())
		{ ModuleHotKeyInfo inf = (ModuleHotKeyInfo)i.next();
		  // The handle the app returns is kept so getHotKey can hand it out.
		  inf.hotKey = app.registerHotKey(this, inf.name, inf.desc,
			inf.action, inf.defaultKey, inf.defaultMod);
		}

      // Non-transient participant, content and interaction modules
      // are made visible on install.
      if(getModuleType() == ModularApp.MOD_PARTICIPANT ||
		 getModuleType() == ModularApp.MOD_CONTENT ||
		 getModuleType() == ModularApp.MOD_INTERACTION)
		{ if(!isTransient())
		  {
			// setVisible throws IllegalStateException without a bean, so such modules must be
			// configured before they are installed.
			setVisible(true);
		  }
		}
		// Status modules are made visible even if they are transient.
		else
		{ if(getModuleType() == ModularApp.MOD_STATUS)
			setVisible(true);
		}

      // Do install Hook
      installHook();

      // This is this class's own updateUI, empty unless overridden, not the app's.
      updateUI();
    }

    public final void uninstall()
    { // Do uninstall Hook
      // Runs while app is still set so the hook can still reach the app.
      uninstallHook();

      Iterator i = interfaceItems.iterator();

      // Hide ourselves for cleanliness
      if(app.isModuleVisible(this))
		{
		  setVisible(false);
		}

      while(i.hasNext())
		{ ModuleInterfaceItemInfo inf = (ModuleInterfaceItemInfo)i.next();
		  app.removeInterfaceItem(this, inf.loc, inf.type, inf.item);
		}

      // After this, isVisible and the column methods have no app to ask.
      app = null;
    }

	// Modules can override this method to perform custom
	// install-time operations.
    protected void installHook()
    { }

    // Modules can override this method in order to perform any
    // specific uninstall work they need to do.
    protected void uninstallHook()
    { }

	public boolean isInstalled()
	{ return(app != null);
	}

    public abstract void configure(Client cl, Frame f)
    throws ModuleException;

    public abstract void configure()
    throws ModuleException;

	// A module that implements this method in the case
	// that it allocates resources which are not already released
	// during uninstall()
	public void unconfigure()
	{
	}

    /** Sets the module's bean and listens for its printable, saveable and loadable properties. */
    protected void setBean(ApplicationBean bean)
    { // Remove old bean listeners
      // The old bean is detached first so its later property changes no longer refresh the app;
      // passing null leaves the module unconfigured.
      if(this.bean != null)
      { this.bean.removePropertyChangeListener("printable", this);
		this.bean.removePropertyChangeListener("saveable", this);
		this.bean.removePropertyChangeListener("loadable", this);
      }

      this.bean = bean;

      // Add new bean listeners.
      if(this.bean != null)
      { this.bean.addPropertyChangeListener("printable", this);
		this.bean.addPropertyChangeListener("saveable", this);
		this.bean.addPropertyChangeListener("loadable", this);
      }
    }

    protected ApplicationBean getBean()
    { return(bean);
    }

    public boolean isConfigured()
    { return(bean != null);
    }

    public void reset()
	{
	}

    /**
     * Only showing is guarded: hiding skips both checks and still asks the app for the current
     * state.
     */
    public void setVisible(boolean vis)
    { if(vis && !isConfigured())
      { throw(new IllegalStateException("Module " + getModuleName() +
                                        " cannot be made visible until it " +
										"is configured."));
      }

      // A module has to be added to a modular app in order for it to be visible.
      if(vis && !isInstalled())
        throw(new IllegalStateException("Module " + getModuleName() +
                                        " cannot be made visible until it " +
										"is added to a ModularApp"));

      // Returning here keeps the column from being toggled again when nothing changes.
      if(isVisible() == vis)
		return;

      // Show the column along with the module if requested.
      if(autoShowColumn)
      { setColumnVisible(vis);
      }

      // The app, not this object, holds the visible state that isVisible reads back.
      app.setModuleVisible(this, vis);
    }

    /**
     * Needs an installed module, since the state is asked of the app.
     */
    public boolean isVisible()
    { return(getApplication().isModuleVisible(this));
    }

    /**
     * Without a registered column this does nothing.
     */
    public void setColumnVisible(boolean vis)
    { if(column != null)
        app.setColumnVisible(this, column, vis);
    }

    public boolean isColumnVisible()
    { if(column == null)
        return(false);

      return(app.isColumnVisible(this, column));
    }

    public void setNonLinear(boolean nlinear)
    { nonlinear = nlinear;
    }

    public boolean isNonLinear()
	{ return(nonlinear);
	}

	public void setTransient(boolean trans)
	{ transientModule = trans;
	}

	public boolean isTransient()
	{ return(transientModule);
	}

    /**
     * Fires only for the three bean properties subscribed in setBean; ignored while not installed.
     */
    public void propertyChange(PropertyChangeEvent e)
    { if(app != null)
        app.updateUI();
    }

	public void updateUI()
	{
	}

	public void updateLookAndFeel()
    {
    }

    /**
     * With null props or no bean nothing is saved.
     */
    public void savePersistentProperties(Properties props, String index)
    { if(props == null)
        return;

      if(bean == null)
        return;

      bean.savePersistentProperties(props, index);
    }

    /**
     * With null props or no bean nothing is restored.
     */
    public void loadPersistentProperties(Properties props, String index)
    { if(props == null)
        return;

      if(bean == null)
        return;

      bean.restorePersistentProperties(props, index);
    }

    public boolean checkArgument(String arg, Iterator i)
    { return(false);
    }

    public void start()
    {
    }
    public void stop()
    {
    }

	/**
	 * State changes other than SELECTED or DESELECTED are ignored.
	 */
	protected void visibilityItemStateChanged(ItemEvent e)
	{
	  boolean vis;
	  switch(e.getStateChange())
	  { case ItemEvent.SELECTED:
		  vis = true;
		  break;
		case ItemEvent.DESELECTED:
		  vis = false;
		  break;
		default:
		  return;
	  }
	  visibilityItemStateChanged(vis);
	}

	/**
	 * Setting a toggle's selection fires its item listener, which calls back into here; the flag
	 * makes that call return at once. The finally clears the flag even when setVisible throws, so
	 * later clicks still work.
	 */
	protected void visibilityItemStateChanged(boolean vis)
	{ if(recursive)
		return;
	  recursive = true;
	  try
	  {
	  setVisible(vis);
	  Iterator i = interfaceItems.iterator();
	  while(i.hasNext())
      { ModuleInterfaceItemInfo info = (ModuleInterfaceItemInfo)i.next();
        if(info.type != ModularApp.UI_VISIBILITY_ITEM)
          continue;

        if(info.item instanceof JToggleButton)
		{ JToggleButton tb = (JToggleButton)info.item;
		  tb.setSelected(vis);
        }
		else if(info.item instanceof JCheckBoxMenuItem)
		{ JCheckBoxMenuItem cb = (JCheckBoxMenuItem)info.item;
		  cb.setSelected(vis);
        }

      }
	  }
	  finally
	  {
	  recursive = false;
	  }
	}

	/**
     * Override this method to decide whether a module should permit
     * the App to be exited.  For example, if a module shouldn't be
	 * killed until the user has saved their work, you might return:
	 * <code>
	 * return(!isWorkToSave());
	 * </code>
     *
     */
	public boolean mayQuit()
	{ return(true);
	}

	public void requestClose()
	{
		// do nothing by default
	}

}
