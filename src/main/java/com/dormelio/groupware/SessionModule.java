package com.dormelio.groupware;

import com.dormelio.jinx.Client;

/**
 * A module that owns the session connection. The application loads it first and passes its client
 * to every other module's configure.
 */
public interface SessionModule
    extends Module
{
    /**
     * Returns the client for which this module is the controller.
     */
    Client getSessionClient();
}
