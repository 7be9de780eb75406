/*
 * Subclasses java.awt.Font, passing name, style and size unchanged to its constructor.
 */
package com.dormelio.groupware.whiteboard.compatibility;

import java.awt.Font;

public class CompatibleFont extends Font{

	public CompatibleFont(String name, int style, int size) {
		super(name, style, size);
	}
}
