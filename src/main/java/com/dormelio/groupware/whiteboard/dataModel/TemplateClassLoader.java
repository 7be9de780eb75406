package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Loads the classes of templates named by a registration (from the whiteboard's own class path).
 */
public class TemplateClassLoader
    extends ClassLoader
{
    public TemplateClassLoader()
    {
        super(TemplateClassLoader.class.getClassLoader());
    }

    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        return super.loadClass(name, resolve);
    }
}
