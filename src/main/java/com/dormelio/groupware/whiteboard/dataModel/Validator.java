/*
 * Walks the screens below the data model's root screen group depth first, asks each one to
 * validate itself, logs the object id of each that fails, and returns whether all of them passed.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.Debug;
import java.util.Iterator;

/**
 * Checks the data model for screens that do not validate, and logs what it finds.
 */
public class Validator
{
    public static void logAlways(String message)
    {
        Debug.message(message);
    }

    public static boolean validate(String where, WhiteboardContext context)
    {
        boolean valid = true;
        // Without a data model there is nothing to check, so the result is valid.
        if (context.getDataModel() == null)
            return valid;
        for (Iterator i = context.getDataModel().getRoot().iterateScreens(); i.hasNext(); )
            valid &= validate(where, (ScreenModel)i.next());
        return valid;
    }

    private static boolean validate(String where, ScreenModel screen)
    {
        boolean valid = screen.validate();
        if (!valid)
            logAlways(where + ": screen does not validate: " + screen.getObjectID());
        for (Iterator i = screen.iterateScreens(); i.hasNext(); )
            valid &= validate(where, (ScreenModel)i.next());
        return valid;
    }
}
