package com.apple.mrj.macos.libraries;

/**
 * Stand-in for the MRJ (Mac OS 9 Java runtime) JDirect marker interface
 * <tt>com.apple.mrj.macos.libraries.InterfaceLib</tt>, which binds the native
 * methods of an implementing class to the classic Mac OS InterfaceLib.
 * It exists only so that the Mac OS 9 classes compile; they never run here.
 */
public interface InterfaceLib
{
}
