package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import java.util.List;

/**
 * This is used as a common interface to references to live attributes.
 * It allows the list of attributes to be abstracted.
 */
public interface AttributeList
{
	/**
	 * The list is raw, so callers must cast its elements themselves.
	 */
	public List getAttributeList();	
	
	/**
	 * The attribute type is passed as a boxed Short, not a primitive.
	 */
	public AbstractAttribute getAttribute(Short attributeType);
	
	public void onAttributeChange(AbstractAttribute newAttribute);
}
