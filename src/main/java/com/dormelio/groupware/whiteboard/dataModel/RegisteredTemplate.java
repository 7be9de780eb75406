package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.interfaces.NeedContext;
import com.dormelio.groupware.whiteboard.interfaces.StreamableObject;

/**
 * Base of everything the TemplateRegistry knows by name and id (screens, tools, attributes,
 * registration events). A registered instance is the template; instances made from it point back
 * to it (setTemplate). Each subclass has the constructors the registry reflects on:
 * (WhiteboardContext), (WhiteboardContext, WBElement, ProgressUpdate), (WhiteboardContext, WBInputStream).
 */
public abstract class RegisteredTemplate
    implements NeedContext, StreamableObject, Cloneable
{
    public WhiteboardContext context;
    private String name;
    private Object template = null;
    private Short registeredID = null;
    private Short originator = null;

    protected RegisteredTemplate(WhiteboardContext context, String name)
    {
        this.context = context;
        this.name = name;
    }

    public WhiteboardContext getContext() { return context; }
    public void setContext(WhiteboardContext context) { this.context = context; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Object getTemplate() { return template; }
    public void setTemplate(Object template) { this.template = template; }
    public Short getRegisteredID() { return registeredID; }
    public void setRegisteredID(Short id) { registeredID = id; }
    public Short getOriginator() { return originator; }
    public void setOriginator(Short originator) { this.originator = originator; }

    /** The local client made (or last changed) this object. */
    public void setOriginator()
    {
        originator = context == null ? null : context.getIDProcessor().getMyId();
    }

    /**
     * Takes the registered id of the template of this kind, registering this object as that
     * template when it is the first of its class.
     */
    public void registerIfClass(String className)
    {
        if (context == null || !getClass().getName().endsWith("." + className))
            return;
        RegisteredTemplate registered = context.getTemplateRegistry().getTemplate(getName());
        if (registered == null)
            registered = context.getTemplateRegistry().registerTemplate(this);
        else if (registered != this)
            setTemplate(registered);
        if (registered != null)
            registeredID = registered.getRegisteredID();
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /** The registry reads the id itself; what follows belongs to the subclass. */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        return this;
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        ostr.writeShort(registeredID == null ? 0 : registeredID.shortValue());
    }

    public String streamToString(WBInputStream istr)
    {
        return getName();
    }
}
