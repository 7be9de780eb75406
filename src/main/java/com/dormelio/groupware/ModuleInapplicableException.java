package com.dormelio.groupware;

/**
 * Extends ModuleException, so callers that catch ModuleException also catch this case.
 */
public class ModuleInapplicableException
    extends ModuleException
{
    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new ModuleInapplicableException object.
     */
    public ModuleInapplicableException()
    {
        super();
    }

    /**
     * Creates a new ModuleInapplicableException object.
     */
    public ModuleInapplicableException(String s)
    {
        super(s);
    }
}
