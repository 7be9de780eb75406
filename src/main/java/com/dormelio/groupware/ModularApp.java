package com.dormelio.groupware;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import com.dormelio.gui.ManagedHotKey;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Represents an application that supports modules.
 */
public interface ModularApp
{
    /**
     * Location codes, passed as the loc argument of the interface-item methods.
     */
    int UI_NONE = 0;

	/** Menu bar */
    int UI_MENU = 1;

	/** Main toolbar */
    int UI_TOOLBAR = 2;

    int UI_PARTICIPANT_MENU = 3;
    int UI_STATUS_BAR = 4;
    int UI_AUX_CON = 5;

    /**
     * Item type codes, passed as the type argument. They overlap numerically with the location
     * codes, so only the argument position tells them apart.
     */
    int UI_VISIBILITY_ITEM = 1;
    int UI_ACTION_ITEM = 2;
    int UI_CONFIGURATION_ITEM = 3;
    int UI_NEW_ITEM = 4;
    int UI_OPEN_ITEM = 5;
    int UI_SAVE_ITEM = 6;
    int UI_PRINT_ITEM = 7;

	/** A button or menu item dealing with session actions. */
	int UI_SESSION_ACTION_ITEM = 8;
	/**
	 * A button or menu item relating to session configuration settings,
	 * such as floor control.
	 */
	int UI_SESSION_CONFIG_ITEM = 9;
	/** A traffic-light indicator */
	int UI_MONITOR_ITEM = 10;

    /**
     * Module categories returned by Module.getModuleType. ModuleAdapter shows participant, content
     * and interaction modules on install unless they are transient, and status modules always.
     */
    int MOD_HIDDEN = 1;
    int MOD_PARTICIPANT = 2;
    int MOD_STATUS = 3;
    int MOD_CONTENT = 4;
    int MOD_INTERACTION = 5;

	/** Module type for integrated multimedia components. */
	int MOD_MULTIMEDIA = 6;

	/** Module type for stand-alone modules. */
	int MOD_INDEPENDENT = 7;

    /**
     * A module that is refused is reported through ModuleException.
     */
    void add(Module m)
    throws ModuleException;
    void remove(Module m);

    void addColumn(Module mod, ParticipantInfoColumn col);
    void removeColumn(Module mod, ParticipantInfoColumn col);
    void setColumnVisible(Module mod, ParticipantInfoColumn col, boolean vis);
    boolean isColumnVisible(Module mod, ParticipantInfoColumn col);

    /**
     * The loc argument takes a UI_ location code and the type argument takes a UI_ item code.
     */
    void addInterfaceItem(Module mod, int loc, int type, Component c);
    void removeInterfaceItem(Module mod, int loc, int type, Component c);
    boolean isInterfaceItemVisible(Module mod, Component c);
    void setInterfaceItemVisible(Module mod, int loc, int type, Component c, boolean vis);

	/** Fire a ModuleUIStatusEvent caused by a layout change issued by a non-module object. */
	void fireModuleUIStatusListener(Object source, int element, int parent, int detail, boolean flag);
	/** Fire a ModuleUIStatusEvent caused by a layout change issued by a module. */
	void fireModuleUIStatusListener(Module mod, Object source, int element, int parent, int detail, boolean flag);

	/** Updates the user-interface's appearance (refresh). */
	void updateUI();
	/** Sets this application's title. */
	void setAppTitle(String newTitle);
	/** Associates a title with a module. */
	void setModuleTitle(Module mod, String newTitle);
	/** Associates a menu mnemonic with a module. */
	void setModuleMnemonic(Module mod, char newMnemonic);
	/** Associates both a menu item title and mnemonic with a module. */
	void setModuleTitleAndMnemonic(Module mod, String title, char mnemonic);
	/** Associates a title with an embedded mnemonic with a module. */
	void setModuleTitleAndMnemonic(Module mod, String mixed);

	/** Sets a display annotation for a module. */
	void setModuleDisplayAnnotation(Module mod, String newAnnot);

    void setModuleVisible(Module mod, boolean vis);
    boolean isModuleVisible(Module mod);

	/** Request the host reserve a given amount of space for this module. */
	void requestSize(Module mod, boolean modifyWidth, Dimension size, boolean absolute);
	/** Request the host reserve a given amount of space for this module. */
	void requestSize(Module mod, boolean modifyWidth, Dimension size, boolean absolute, ModularAppSizeNegotiator sizer);

	/** Returns whether or not this application has space set aside for an auxiliary component. */
	boolean isAuxiliaryAvailable();

	/** Assigns new auxiliary content (previous component is unmodified). */
	void setAuxContent(Module mod, Component content);
	/** Update currently displayed auxiliary content. */
	void updateAuxContent(Module mod, Component content);
	/** Remove current auxiliary content. */
	void removeAuxContent(Module mod, Component content);

	/** Returns whether or not the auxiliary component space is currently visible. */
	boolean isAuxShowing();
	/** Returns whether or not the auxiliary component space is currently assigned content. */
	boolean isAuxContentInUse();

	/** Makes the auxiliary component visible. */
    void showAuxiliary();
	/** Makes the primary component visible. */
    void showPrimary();

	/** Sets this application to a nonlinear state originated by a module. */
	void setNonLinear(boolean nonlinear);
	/** Returns whether or not this application has been put into nonlinear state by a module. */
	boolean isNonLinear();

	/** Resets the modular application's overall layout and state. */
    void reset();

	/**
	 * The returned handle is kept by ModuleAdapter so getHotKey can find it by name.
	 */
	ManagedHotKey registerHotKey(Module mod, String name, String desc,
		Runnable action, int defaultKey, int defaultMod);

	/**
	 * Printing objects shared by modules that print.
	 */
	PrinterJob getPrintJob();
	PageFormat getPageFormat();
}
