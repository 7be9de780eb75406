package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Defines callback methods to resolve a parent node that is a ScreenModel.
 * 
 */
public interface ScreenResolver {
    /**
     * Returns the ScreenModel for this node by sending up the chain of the
     * node's ancestors.
     * 
     */
    public ScreenModel getScreen();
}
