/*
 * Declares writing and reading clipboard text, and checking whether any text or multi-line text is
 * present.
 */
package com.dormelio.groupware.whiteboard.interfaces;

public interface WBClipboardInterface
{
   public void pasteTextToClipboard(String pastedText);

   public String getTextFromClipboard();

   public boolean clipboardHasText();

   public boolean clipboardHasMultiLineText();
}
