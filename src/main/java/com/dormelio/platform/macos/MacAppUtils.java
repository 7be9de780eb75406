package com.dormelio.platform.macos;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJQuitHandler;

import java.lang.reflect.Method;

/**
 * Wrapper class for MRJAboutHandler and MRJQuitHandler
 *
 */
public final class MacAppUtils
		implements MRJQuitHandler, MRJAboutHandler
{
	Method aboutMethod = null;
	Object aboutHandler = null;
	Method quitMethod = null;
	Object quitHandler = null;

	public MacAppUtils()
	{
		// Registers this wrapper with MRJ once. The actual handlers can be set or replaced later
		// through the setters.
		MRJApplicationUtils.registerAboutHandler(this);
		MRJApplicationUtils.registerQuitHandler(this);
	} // constructor


	public void setAboutHandler(Object handler, Method method)
	{
		aboutHandler = handler;
		aboutMethod = method;
	}

	public void setQuitHandler(Object handler, Method method)
	{
		quitHandler = handler;
		quitMethod = method;
	}


	/**
	 * Method called when 'About' item in Apple menu is run.  Does nothing unless an about method has been set.
	 */
	public void handleAbout()
	{
		if (aboutMethod != null)
		{
			try
			{
				// Invoked with no arguments. Any failure is swallowed, leaving the default of
				// doing nothing.
				aboutMethod.invoke(aboutHandler);
			}
			catch (Exception ex)
			{
			}
		}
		// do the default - nothing.
		return;
	} // handleAbout()


	/**
	 * Method called when quit handler is called.  Throws IllegalStateException if the quitMethod set with
	 * setQuitHandler() returns false when run.
	 *
	 * @throws IllegalStateException if the quit method returns false.
	 */
	public void handleQuit()
	{
		if (quitMethod != null)
		{
			// If invoking the quit method fails, this stays TRUE and the quit goes ahead.
			Boolean quit = Boolean.TRUE;
			try
			{
				quit = (Boolean) quitMethod.invoke(quitHandler);
			}
			catch (Exception ex)
			{
			}

			if (!quit) throw new IllegalStateException(); // stop the quit
		}

		return; // quit proceeds.
	} // handleQuit()

} // com.dormelio.platform.macos.MacAppUtils
