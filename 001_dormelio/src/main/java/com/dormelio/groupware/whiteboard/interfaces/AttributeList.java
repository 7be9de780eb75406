/*
 * Declares access to attributes as a raw List or by Short id, plus a callback for attribute
 * changes.
 */
package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;

import java.util.List;

public interface AttributeList
{
   public List getAttributeList();

   public AbstractAttribute getAttribute(Short attributeID);

   public void onAttributeChange(AbstractAttribute attribute);
}
