package com.dormelio.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dormelio.compatibility.i18ntest.Derived;
import com.dormelio.util.I18nText;

import java.util.MissingResourceException;

import org.junit.Test;

/**
 * Every Strings lookup: I18nText asks Compatibility for the bundle of the
 * class's package, then of its superclasses' packages.
 */
public class I18nLookupTest
{
    /** The subclass's package wins; a key it lacks comes from the superclass's package. */
    @Test
    public void keysComeFromTheClassPackageThenTheSuperclassPackage()
    {
        I18nText text = new I18nText(Derived.class);

        assertEquals("derived hello", text.getString("greeting"));
        assertEquals("from base", text.getString("inherited"));
        assertThrows(MissingResourceException.class, () -> text.getString("nowhere"));
    }

    /** A package's Strings.properties is found through the class's loader; a package without one gives null. */
    @Test
    public void bundleIsLoadedPerPackageOrNull()
    {
        assertNotNull(Compatibility.getResourceFor("com.dormelio.compatibility.i18ntest", "Strings", Derived.class));
        assertNull(Compatibility.getResourceFor("com.dormelio.compatibility.i18ntest.none", "Strings", Derived.class));
    }
}
