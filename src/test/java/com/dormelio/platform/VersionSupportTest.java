package com.dormelio.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version patterns that the Platform.check*Version calls are given.
 */
public class VersionSupportTest
{
    /** The running Java (9 or later) passes the "n+" checks and fails the old "1.1*" one. */
    @Test
    public void platformChecksTheRunningJava()
    {
        assertTrue(Platform.checkJavaVersion("1.4+"));
        assertTrue(Platform.checkJREVersion("1.4.1_01-69+"));
        assertFalse(Platform.checkJavaVersion("1.1*"));
    }

    /** "1.4+" takes the threshold and anything higher, field by field. */
    @Test
    public void greaterPattern()
    {
        assertTrue(VersionSupport.matchVersion("1.4", "1.4+"));
        assertTrue(VersionSupport.matchVersion("1.4.2", "1.4+"));
        assertTrue(VersionSupport.matchVersion("1.10", "1.4+"));
        assertFalse(VersionSupport.matchVersion("1.3.1", "1.4+"));
        assertTrue(VersionSupport.matchVersion("1.4.1_01-69", "1.4.1_01-40+"));
        assertFalse(VersionSupport.matchVersion("1.4.1_01-39", "1.4.1_01-40+"));
    }

    /** "1.1*" takes every version whose leading fields are 1.1. */
    @Test
    public void prefixPattern()
    {
        assertTrue(VersionSupport.matchVersion("1.1", "1.1*"));
        assertTrue(VersionSupport.matchVersion("1.1.8", "1.1*"));
        assertFalse(VersionSupport.matchVersion("1.10", "1.1*"));
        assertFalse(VersionSupport.matchVersion("1.2", "1.1*"));
    }

    /** A plain pattern takes only that version (missing fields count as 0); any of several patterns may match. */
    @Test
    public void exactAndSeveralPatterns()
    {
        assertTrue(VersionSupport.matchVersion("1.2", "1.2"));
        assertTrue(VersionSupport.matchVersion("1.2", "1.2.0"));
        assertFalse(VersionSupport.matchVersion("1.2.1", "1.2"));
        assertTrue(VersionSupport.matchVersion("1.3.1", "1.1 1.3*"));
        assertFalse(VersionSupport.matchVersion("1.2", "1.1 1.3*"));
    }
}
