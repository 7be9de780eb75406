package com.dormelio.platform;

/**
 * This interface abstracts the notion of "hot keys," key combinations that
 * are accessable to the user even if the application does not presently
 * have the focus.
 *
 */
public interface HotKey
{
	/**
	 * Returns a code uniquely identifying the key for the hot key.
	 * This code is presented as a {@link KeyEvent KeyEvent} standard
	 * key codes to make supporting hot keys internally on all
	 * platforms consistent. Implementations should create hot key
	 * instances that present this identity data as usable virtual
	 * key codes.
	 *
	 * @return the hot key identifier.
	 *
	 * @see java.awt.event.KeyEvent
	 */
	int getKeyCode();

	/**
	 * Returns the modifiers identifying the key combination for the
	 * hot key. These modifiers are presented as an or-ed set of
	 * standard {@link KeyEvent KeyEvent} modifiers regardless of the
	 * underlying platform that implements the hot key, to ensure
	 * that hot keys for the application are consistent. Platforms
	 * whose key modifiers...</P>
	 *
	 * <UL><LI>...do not have the same value...</LI>
	 * <LI>...or interpret key combinations such as <CONTROL + BUTTON2>
	 * on the Macintosh to mean something other than a simple OR (the
	 * "Control" and the "Command" key were consecutively pressed, and
	 * this means something else) must be careful to normalize and
	 * convert the combination to a KeyEvent value that regards both
	 * modifiers as active and returns their OR.</LI>
	 * </UL>
	 *
	 * @return a set of key modifiers identifying the hot key combination.
	 *
	 * @see #getKeyCode()
	 * @see java.awt.event.KeyEvent
	 */
	int getModifiers();

	/**
	 * Returns a description of the hot key. This description should be
	 * as similar as possible across platforms, and should use localized
	 * key and modifier names, and describe the key in the same order as
	 * the standard Java AWT {@link KeyEvent} class.
	 *
	 * @return a description of the hot key.
	 *
	 * @see java.awt.event.KeyEvent
	 */
	String getKeyDesc();

	/**
	 * Determines if an action has been defined for the hot key.
	 *
	 * @return <TT>true</TT> if an action has been defined.
	 *
	 * @see #setAction(Runnable)
	 * @see #runAction()
	 */
	boolean hasAction();

	/**
	 * Defines an action to be run when the user performs the hot key.
	 * Any action already defined is replaced.
	 *
	 * @param action the action to perform for the hot key.
	 *
	 * @see #hasAction()
	 * @see #runAction()
	 */
	void setAction(Runnable action);

	/**
	 * Runs an action defined for the hot key. This method enables
	 * testing of hot keys on systems that don't actually do support
	 * them. If an action is not defined for a hot key, the method
	 * returns immediately.
	 *
	 * @see #hasAction()
	 * @see #setAction(Runnable)
	 */
	void runAction();

	/**
	 * Returns <TT>true</TT> if the hot key is enabled. Disabled
	 * hot keys must not be triggered by the user.
	 *
	 * @return <TT>true</TT> if the hot key is presently enabled.
	 *
	 * @see #setEnabled(boolean)
	 */
	boolean isEnabled();

	/**
	 * Enables or disables the hot key system on a per-key level.
	 *
	 * @param enabled pass <TT>true</TT> to enable the hot key,
	 *		<TT>false</TT> to disable it.
	 *
	 * @see #isEnabled()
	 */
	void setEnabled(boolean enabled);

	/**
	 * Determines if the hot key object is still valid.
	 *
	 * <P>Some platforms may dispose or otherwise invalidate a hot
	 * key, without making any effort to notify Java user code, in
	 * response to certain non-JVM-related system events (for instance
	 * when the JVM is moved to a background desktop). HotKey
	 * implementations should check their validity status when queried,
	 * and return a <TT>false</TT> result if invalidated.
	 *
	 * @return <TT>true</TT> if the hot key is valid.
	 *
	 * @see #isDisposed()
	 */
	boolean isValid();

	/**
	 * Disposes the hot key, deregistering all internal forms of the
	 * key with the system hot key table.
	 *
	 * @see #isDisposed()
	 */
	void dispose();

	/**
	 * Determines if the hot key has been disposed. This is a convenience
	 * method, used to short-circuit deregistration.
	 *
	 * @return <TT>true</TT> if the hot key has been disposed.
	 *
	 * @see #dispose()
	 */
	boolean isDisposed();
}
