package com.dormelio.groupware.whiteboard.comm;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;

/**
 * Base of the commands the whiteboards send each other; each is a template known by name, and
 * does its work when it reads itself from a stream (streamToObject).
 */
public abstract class AbstractCommContainer
    extends RegisteredTemplate
{
    protected AbstractCommContainer(WhiteboardContext context, String name)
    {
        super(context, name);
        // the first of its kind is the template; later ones stream under its id
        String className = getClass().getName();
        registerIfClass(className.substring(className.lastIndexOf('.') + 1));
    }
}
