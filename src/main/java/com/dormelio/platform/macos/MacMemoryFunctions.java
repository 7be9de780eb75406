package com.dormelio.platform.macos;

import com.apple.mrj.macos.libraries.InterfaceLib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Calls the Mac OS runtime functions TempFreeMem and FreeMem natively, and uses
 * com.apple.mrj.macos.generated.GestaltFunctions for calling 'Gestalt'.
 *
 */
public final class MacMemoryFunctions
		implements InterfaceLib
{
	/**
	 * Number of free bytes in the temporary memory pool within the MacOS temporary system heap. Use to determine how
	 * much the Mac OS can expand any heap.
	 */
	private static native int TempFreeMem();

	/**
	 * Number of free bytes in the application heap.
	 */
	private static native int FreeMem();

	/**
	 * These are null if the GestaltConstants class or field cannot be found through reflection.
	 */
	private static Integer kPhysicalRAM = getGestaltSelector("gestaltPhysicalRAMSize");
	private static Integer kLogicalRAM = getGestaltSelector("gestaltLogicalRAMSize");

	/**
	 * This initializer must come before the static block, or its null would overwrite the Method
	 * found there. Static initialization runs in textual order.
	 */
	private static Method systemGestalt = null;

	static Class intArrayClass;

	static
	{
		try
		{
			// look up the Gestalt method reflectively:
			Class c = Class.forName("com.apple.mrj.macos.generated.GestaltFunctions");
			// Looks up Gestalt(int, int[]). The int[] is the out parameter that receives the
			// result.
			systemGestalt = c.getMethod("Gestalt",
					new Class[]
					{Integer.TYPE,
					 intArrayClass == null ?
							 intArrayClass = classForName("[I") :
							 intArrayClass});
		}
		catch (Exception e)
		{
			// some kind of failure: systemGestalt stays null, so getGestalt()
			// will fail when it is called.
		}

	} // static initializer

	public static Long getAvailHeapExpansion()
	{
		// The native int is widened to Long. A negative native value stays negative.
		return (new Long(TempFreeMem()));
	} // getAvailHeapExpansion()

	public static Long getAppFree()
	{
		return (new Long(FreeMem()));
	} // getAppFree()

	public static Long getPhysicalRAM()
	{
		return new Long(getGestalt(kPhysicalRAM));
	} // getPhysicalRAM()

	public static Long getLogicalRAM()
	{
		return new Long(getGestalt(kLogicalRAM));
	} // getLogicalRAM()

	private static Integer getGestaltSelector(String name)
	{
		try
		{
			Class c = Class.forName("com.apple.mrj.macos.generated.GestaltConstants");
			Field f = c.getField(name);
			return (new Integer(f.getInt(null)));
		}
		catch (Exception e)
		{
			return null;
		}
	} // getGestaltSelector()

	private static int getGestalt(Integer selector)
	{
		// One-element out array that Gestalt fills in. It is read only when err is 0.
		final int[] val = new int[1];
		val[0] = 0;
		// Starts nonzero so that a result never set by Gestalt counts as an error.
		short err = -1;

		try
		{
			// The return value is treated as a Number and narrowed to short before checking for 0.
			err = ((Number) systemGestalt.invoke(null, new Object[]
			{selector, val})).shortValue();
		}
		catch (Exception ex)
		{
			throw new RuntimeException("Error invoking Gestalt via '" +
					systemGestalt.toString() +
					"': " +
					ex.toString());
		}
		if (err != 0)
			throw new RuntimeException("Mac OS error " +
					err +
					" in Gestalt (" +
					selector +
					")");

		return (val[0]);
	} // getGestalt()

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

} // com.dormelio.platform.macos.MacMemoryFunctions
