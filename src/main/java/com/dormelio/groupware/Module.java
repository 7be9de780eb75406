package com.dormelio.groupware;

import com.dormelio.jinx.Client;
import java.util.Iterator;

import java.awt.Component;
import java.awt.Frame;
import java.util.Properties;

import javax.swing.Icon;

/** The Module interface encapsulates a self-contained feature hosted by a ModularApp. */
public interface Module
{
	/**
	 * Hint ids for getLayoutHint. ModuleAdapter answers with Boolean values, or null for an
	 * unknown id.
	 */
	int LAYOUT_IS_CLOSABLE = 1;
	int LAYOUT_IS_RESIZABLE = 2;
	int LAYOUT_IS_MAXIMIZABLE = 3;
	int LAYOUT_IS_ICONIFIABLE = 4;
	int LAYOUT_IS_INSET = 5;

    /** The friendly name for the module */
	String getModuleName();

    /** The graphical result of the module */
	Component getComponent();

    /** The graphical representation of the module */
	Icon getIcon();

	/**
	 * One of the ModularApp.MOD_ constants.
	 */
	int getModuleType();

	ModularApp getApplication();

	/**
	 * Returns null when the id is not one this module answers.
	 */
	Object getLayoutHint(int hintId);

	ParticipantSelectionListener getSelectionListener();

	/** Adds a ModuleUIStatusListener to this module. */
	void addModuleUIStatusListener(ModuleUIStatusListener lst);
	/** Removes a ModuleUIStatusListener from this module. */
	void removeModuleUIStatusListener(ModuleUIStatusListener lst);
	/** Requests if this module has ModuleUIStatusListeners. */
	boolean hasModuleUIStatusListeners();
	/** Fires a ModuleUIStatusEvent to this module's listeners. */
	void fireModuleUIStatusListener(ModuleUIStatusEvent ev);

    /** Called by the app to indicate that the module can communicate with the app */
    void install(ModularApp app);

    /** Called by the app to indicate that the module is now de-coupled from the app */
    void uninstall();

    /** Returns whether or not the module is currently installed in an app. */
	boolean isInstalled();

    /**
     * Configure the module for managed execution
     * @param loc The client connection.
     * @param f The parent frame.
     */
    void configure(Client loc, Frame f)
    throws ModuleException;

    /** Configure the module for unmanaged execution */
    void configure()
    throws ModuleException;

	/**
	 * In ModuleAdapter this is true exactly when a bean has been set.
	 */
	boolean isConfigured();

    /**
     * Opposite of configure().  Must be implemented if resources allocated
     * during configure() are not already released during uninstall().
     */
	void unconfigure();

	/** Resets the module. */
    void reset();

	/**
	 * Sets whether or not the module's component is displayed to the user. 
	 * Generally not called from within a module implementation.
	 */
	void setVisible(boolean vis);

	/** Returns whether or not this module is visible/active. */
	boolean isVisible();

	void requestClose();

	/**
	 * Marks a module as either transient or permanently part of the parent app.
	 */
	void setTransient(boolean trans);

	/** Gets whether or not the module is transient in nature (rather than permanent). */
	boolean isTransient();

	/**
	 * The index is passed to the bean so several modules can share one Properties object.
	 */
	void savePersistentProperties(Properties props, String index);

	void loadPersistentProperties(Properties props, String index);

	/**
	 * ModuleAdapter returns false, leaving the iterator untouched.
	 */
	boolean checkArgument(String arg, Iterator i);

	void start();
	void stop();

	void setNonLinear(boolean nonlinear);
	boolean isNonLinear();

	/** Returns whether or not this module permits its application to terminate. */
	boolean mayQuit();

	void updateLookAndFeel();
}
