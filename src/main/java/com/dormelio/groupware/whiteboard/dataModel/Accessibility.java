package com.dormelio.groupware.whiteboard.dataModel;

/**
 * What an AccessibleInterface object reports of its accessibility (nothing implements it yet).
 */
public class Accessibility
{
}
