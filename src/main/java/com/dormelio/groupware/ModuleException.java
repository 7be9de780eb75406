package com.dormelio.groupware;

/**
 * Thrown when a module cannot be configured or added to a ModularApp. The application reports it
 * to the user and drops the module.
 */
public class ModuleException
    extends Exception
{
    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new ModuleException object.
     */
    public ModuleException()
    {
        super();
    }

    /**
     * Creates a new ModuleException object.
     */
    public ModuleException(String s)
    {
        super(s);
    }
}
