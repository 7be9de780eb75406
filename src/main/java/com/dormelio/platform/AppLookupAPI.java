package com.dormelio.platform;

import java.io.File;

/**
 * Native helper that finds the application registered for a kind of file.
 * Platforms load an implementation by name and hand lookups on to it.
 */
public interface AppLookupAPI
{
    /**
     * Finds the application that opens files with the given extension.
     *
     * @param extension the file extension, without the dot.
     * @return the application, or <tt>null</tt> if none is registered.
     */
    File findAppByExtension(String extension);
}
