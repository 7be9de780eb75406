package com.dormelio.gui;

import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Enumerated attribute cell renderer. In lieu of providing a full-fledged
 * enumerated cell editor, this renderer provides the ability to associate
 * substitute values for individual values in the enumeration.<BR>
 * <BR>
 * 
 * Substitutes may be strings or icons, which is useful in cell sizes where
 * horizontal space is precious.
 * <P>
 */
public class EnumCellRenderer extends DefaultTableCellRenderer {
	private HashMap mapping = new HashMap();

	/**
	 * Add a substitute for a certain enum value.
	 * 
	 * @param value the enumerated value.
	 * @param subst the object to use as a substitute for the enumerated value.
	 */
	public void addMapping(Object value, Object subst) {
		mapping.put(value, subst);
	}

	/**
	 * Remove a substitute for a certain attribute value.
	 * 
	 * @param value the enumerated value.
	 */
	public void removeMapping(Object value) {
		mapping.remove(value);
	}

	/**
	 * Sets the value of this cell. If a substitute is mapped for the value, the
	 * substitute is displayed instead. An <code>Icon</code> is shown as an
	 * icon; any other object is shown as text.
	 * 
	 * @param value the value for this cell; if value is <code>null</code>
	 *            it sets the text value to an empty string.
	 * @see JLabel#setText
	 */
	protected void setValue(Object value) {
		// containsKey is used rather than a null check on get, so a value mapped to null renders
		// as empty, unlike an unmapped value.
		if (mapping.containsKey(value)) {
			value = mapping.get(value);
		}
		// Every branch sets both icon and text, because one renderer instance is reused for many
		// cells and must not carry over the last cell's state.
		if (value == null) {
			setIcon(null);
			setText("");
		} else if (value instanceof Icon) {
			setIcon((Icon) value);
			setText("");
		} else if (value instanceof String) {
			setIcon(null);
			setText((String) value);
		} else {
			setIcon(null);
			// fall back to the object's string form
			setText(value.toString());
		}
	}
}
