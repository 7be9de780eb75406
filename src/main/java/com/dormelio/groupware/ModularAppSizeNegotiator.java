package com.dormelio.groupware;

import java.awt.Dimension;

/**
 * Lets a module answer a resize that the application had to clip to fit the screen.
 */
public interface ModularAppSizeNegotiator
{
    /**
     * Returns the size the module wants, given the size the application can offer.
     */
    Dimension negotiateResize(Dimension size);
}
