package com.dormelio.groupware.whiteboard.dataModel;


/**
 * Told when screens are added to or removed from the data model.
 */
public interface DataModelListener
{
    public void nodeAdded(WBNode addedNode, WBNode parentNode);
    public void nodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode);
}
