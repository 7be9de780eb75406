package com.dormelio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The platform facade: its implementation is chosen by os.name, and the
 * platform texts come from the platform's Strings bundle.
 */
public class PlatformTest
{
    /**
     * Loads a fresh copy of Platform while os.name is set to the given name.
     *
     * @return "platform/OS/OS name" as that copy reports them
     */
    private static String platformFor(String osName) throws Exception
    {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            urls.add(new File(entry).toURI().toURL());

        String old = System.getProperty("os.name");
        System.setProperty("os.name", osName);
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader())) {
            Class<?> cls = Class.forName(Platform.class.getName(), true, loader);
            return cls.getMethod("getPlatform").invoke(null) + "/" + cls.getMethod("getOS").invoke(null)
                + "/" + cls.getMethod("getOSName").invoke(null);
        } finally {
            System.setProperty("os.name", old);
        }
    }

    @Test
    public void implementationIsChosenByOsName() throws Exception
    {
        assertEquals("1/208/Windows XP", platformFor("Windows XP"));
        assertEquals("1/203/Windows 95", platformFor("Windows 95"));
        assertEquals("2/202/Mac OS X", platformFor("Mac OS X"));
        assertEquals("3/210/Linux", platformFor("Linux"));
        assertEquals("0/0/Unknown OS", platformFor("Plan 9"));
    }

    /** Key combinations and memory figures are formatted with the bundle's texts. */
    @Test
    public void keystrokeAndMemoryTexts()
    {
        GenericPlatform generic = new GenericPlatform();
        assertEquals("Ctrl+A", generic.getKeystrokeText(KeyEvent.VK_A, InputEvent.CTRL_MASK));
        assertEquals("A", generic.getKeystrokeText(KeyEvent.VK_A, 0));

        String status = generic.getMemoryStatus();
        assertTrue(status, status.startsWith("Memory: ") && status.contains("%"));
        String extended = generic.getExtendedMemoryStatus();
        assertTrue(extended, extended.startsWith("Memory: ") && extended.contains("maximum heap"));
    }
}
