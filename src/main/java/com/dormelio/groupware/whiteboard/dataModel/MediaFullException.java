/*
 * Checked exception type with no fields, messages or extra behaviour.
 */
package com.dormelio.groupware.whiteboard.dataModel;

public class MediaFullException extends Exception
{
}
