/*
 * Holds a font style constant whose value, zero, matches java.awt.Font.PLAIN.
 */
package com.dormelio.groupware.whiteboard.compatibility;

public class CompatibleConstants {

	public static final int Font_PLAIN = 0;

}
