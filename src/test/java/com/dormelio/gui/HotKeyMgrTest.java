package com.dormelio.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class HotKeyMgrTest
{
    private HotKeyMgr mgr = new HotKeyMgr();

    private static final Runnable NOTHING = new Runnable()
    {
        public void run()
        {
        }
    };

    @After
    public void tearDown()
    {
        mgr.cleanup();
    }

    /**
     * The hot keys a user chose are kept in the settings: a stored key replaces the default, a
     * changed key is written back, and a stored value that does not parse falls back to the
     * default and is overwritten.
     */
    @Test
    public void storedKeysOverrideDefaultsAndChangesAreStored()
    {
        Properties props = new Properties();
        props.put("raise", "70|2");
        props.put("mute", "zz|2");
        mgr.setPropertyStore(props);

        ManagedHotKey raise = mgr.register("raise", "Raise hand", NOTHING, KeyEvent.VK_F9, 0);
        ManagedHotKey mute = mgr.register("mute", "Mute", NOTHING, KeyEvent.VK_F8, 1);

        assertEquals(0x70, raise.getKeyCode());
        assertEquals(2, raise.getModifiers());
        assertEquals(KeyEvent.VK_F8, mute.getKeyCode());
        assertEquals(1, mute.getModifiers());
        assertEquals("77|1", props.getProperty("mute"));

        // Rows are sorted by description, so "Mute" is row 0.
        assertEquals("Mute", mgr.getValueAt(0, 0));
        mgr.changeKey(0, KeyEvent.VK_M, 10);
        assertEquals(KeyEvent.VK_M, mute.getKeyCode());
        assertEquals("4d|a", props.getProperty("mute"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNameIsRegisteredOnlyOnce()
    {
        mgr.register("raise", "Raise hand", NOTHING, KeyEvent.VK_F9, 0);
        mgr.register("raise", "Raise hand again", NOTHING, KeyEvent.VK_F10, 0);
    }
}
