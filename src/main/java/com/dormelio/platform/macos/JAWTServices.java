package com.dormelio.platform.macos;

import com.dormelio.util.Debug;

import java.awt.Window;

/**
 * JNI access to AWT Peer native methods for Mac OS X.
 *
 */
public class JAWTServices
{

	static Class jawtServicesClass;

	static
	{
		// The library must be loaded before any native method in this class is called, including
		// getVersionNative() just below.
		System.loadLibrary("CocoaWindowServices"); // Get the native methods

		// Unpacked as major.minor.sub-rev. For example, 0x010203 prints as "1.2.3".
		int vers = getVersionNative();
		Debug.message(jawtServicesClass
				== null ?
				jawtServicesClass = classForName(
						"com.dormelio.platform.macos.JAWTServices") :
				jawtServicesClass, "<clinit>",
				"Loaded cocoa window services lib version " +
						(vers >> 16) +
						"." +
						((vers >> 8) & 0xFF) +
						"." +
						(vers & 0xFF));
	}
	/**
	 * @return version of JNI Lib as int with (major << 16) | (minor << 8) | sub-rev
	 */
	private static native int getVersionNative();

	/**
	 * Set the window floating (mode == true) or not floating
	 *
	 * @param w    Window to apply operation to
	 * @param mode flag set true/false for floating/not
	 */
	private static native int floatWindowNative(Window w, boolean mode);

	/**
	 * The native status result is discarded.
	 */
	public static void setFloatingWindow(Window w, boolean mode)
	{
		floatWindowNative(w, mode);
	}

	// looks up a Class object by name:
	static Class classForName(String className)
	{
		try
		{
			return (Class.forName(className));
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	} // classForName()

} // com/dormelio/platform/macos/JAWTServices.java
