package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debugging flags for the GUI library.
 * 
 * @see Debug
 * @see DebugFlag
 */
public class GUIDebug {

	/**
	 * Debug flag for application snapshotting.
	 */
	public static final DebugFlag APP_SNAP = Debug.getDebugFlag("gui.appSnap");

	/**
	 * Debug flag to enable application hiding during application snapshotting.
	 */
	public static final DebugFlag APP_SNAP_HIDE = Debug
			.getDebugFlag("gui.appSnap.enableHideApp");

	/**
	 * Debug flag for dialog threading.
	 * 
	 * @see CDialog
	 */
	public static final DebugFlag DIALOG_THREAD = Debug.getDebugFlag(
			"gui.dialogThread", false);

	/**
	 * Debug flag for revealing modal dialogs.
	 */
	public static final DebugFlag MODAL_REVEAL = Debug
			.getDebugFlag("gui.modalDialogReveal");

	/**
	 * Debug flag for mouse patches.
	 */
	public static final DebugFlag MOUSE_PATCH = Debug
			.getDebugFlag("gui.mousePatch");

	/**
	 * Debug flag for mnemonics.
	 */
	public static final DebugFlag MNEMONICS = Debug
			.getDebugFlag("gui.mnemonics");

	/**
	 * Debug flag for repainting on showing.
	 */
	public static final DebugFlag REPAINT_SHOW = Debug
			.getDebugFlag("gui.repaintShowing");

	/**
	 * Debug flag for repaint threading.
	 */
	public static final DebugFlag REPAINT_THREAD = Debug.getDebugFlag(
			"gui.repaintThread", false);
}
