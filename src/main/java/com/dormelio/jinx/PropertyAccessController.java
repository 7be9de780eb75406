package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;

/**
 * This interface provides methods for implemeting access control for
 * properties in a PropertyStore.
 *
 *
 */
public interface PropertyAccessController {
    /**
      * Check if a property change should be allowed for a particular address
      *
      * @param addr address of node requesting change
      * @param evt containing property name, old value, and proposed new value
      *
      * @return true if allowed, false otherwise
      */
    public boolean propertyChangeAllowed(short addr, PropertyChangeEvent evt);
}
