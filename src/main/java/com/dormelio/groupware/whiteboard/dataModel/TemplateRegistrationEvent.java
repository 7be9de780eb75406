package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import java.util.ArrayList;

/**
 * Registrations (add or remove) of templates by name and id, told to the registry's listeners and
 * sent to the other whiteboards. It is itself a template, so the receiving side finds it by id.
 */
public class TemplateRegistrationEvent
    extends RegisteredTemplate
{
    /** One registration: add or remove, name, id, template. */
    public static class Entry
    {
        public boolean add;
        public String name;
        public Short id;
        public RegisteredTemplate template;
    }

    private ArrayList entries = new ArrayList(1);

    public TemplateRegistrationEvent(WhiteboardContext context)
    {
        super(context, "TemplateRegistrationEvent");
    }

    public TemplateRegistrationEvent(WhiteboardContext context, WBInputStream istr)
    {
        this(context);
    }

    public TemplateRegistrationEvent(WhiteboardContext context, boolean add, String name, Short id,
        RegisteredTemplate template)
    {
        this(context);
        add(add, name, id, template);
    }

    public void add(boolean add, String name, Short id, RegisteredTemplate template)
    {
        Entry entry = new Entry();
        entry.add = add;
        entry.name = name;
        entry.id = id;
        entry.template = template;
        entries.add(entry);
    }

    public Entry[] getEntries()
    {
        return (Entry[])entries.toArray(new Entry[entries.size()]);
    }
}
