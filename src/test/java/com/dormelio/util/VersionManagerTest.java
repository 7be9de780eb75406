/*
 * Checks the shared VersionManager: isNewerThan holds only against an older version string, and an
 * object registered as a component is listed by its simple class name and gets the product
 * version.
 */
package com.dormelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/**
 * The version check that decides whether the licence is shown again, and the component list of
 * the About box.
 */
public class VersionManagerTest
{
    @Test
    public void newerThanOlderVersionsOnly()
    {
        VersionManager vm = VersionManager.getInstance();
        String current = vm.getVersionString(null);

        assertTrue(vm.isNewerThan("0.0"));
        assertFalse(vm.isNewerThan(current));
        // Appending ".1" makes a later version, as "2.3" becomes "2.3.1", so it must not count as
        // older.
        assertFalse(vm.isNewerThan(current + ".1"));
    }

    @Test
    public void componentsListedByClassNameWithProductVersion()
    {
        VersionManager vm = VersionManager.getInstance();

        vm.registerComponent(new VersionManagerTest());
        boolean found = false;
        for (Iterator i = vm.componentIterator(); i.hasNext(); ) {
            // The |= keeps found true once any entry matches, since the shared instance may list
            // other components too.
            found |= "VersionManagerTest".equals(i.next());
        }
        assertTrue(found);
        assertEquals(vm.getVersionString(null), vm.getVersionString("VersionManagerTest"));
    }
}
