/*
 * Turns keys typed in the caption pane into caption text. `start` keeps the send buffer and
 * listens to the pane, and `stop` stops listening. Between them, `keyTyped` changes the end of the
 * pane's document and then writes the same character to the buffer, so the pane and the sent text
 * stay in step.
 */
package com.dormelio.groupware.caption.module.captioner;

import com.dormelio.groupware.caption.module.CaptionBean;
import com.dormelio.groupware.caption.module.CaptionBuffer;
import com.dormelio.groupware.caption.module.Captioner;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Captions typed on the keyboard: each typed character is added to the end of
 * the caption pane and written to the send buffer; backspace removes the last
 * character of the pane and is written as '\b'.
 */
public class KeyboardCaptioner extends KeyAdapter implements Captioner
{
    static I18n i18n = new I18n(KeyboardCaptioner.class);

    /**
     * Null until `start` is called, so `keyTyped` relies on `start` having run first.
     */
    private CaptionBuffer buffer = null;

    public String getName()
    {
        return i18n.getString("KeyboardCaptioner.name");
    }

    public boolean isDefaultCaptioner()
    {
        return true;
    }

    public void setup(CaptionBean bean, JTextPane pane)
    {
        // Typing needs no preparation.
    }

    public void start(JTextPane pane, CaptionBuffer buf)
    {
        buffer = buf;
        pane.addKeyListener(this);
        pane.requestFocusInWindow();
        // The caret shows only while captioning; `stop` hides it again.
        pane.getCaret().setVisible(true);
    }

    public void stop(JTextPane pane)
    {
        pane.removeKeyListener(this);
        pane.getCaret().setVisible(false);
    }

    public void keyTyped(KeyEvent e)
    {
        char c = e.getKeyChar();
        JTextPane pane = (JTextPane)e.getSource();
        Document doc = pane.getDocument();
        int len = doc.getLength();
        try {
            if (c == '\b') {
                // A backspace on an empty pane is dropped whole, so no '\b' reaches the buffer.
                if (len == 0) {
                    return;
                }
                doc.remove(len - 1, 1);
            } else if (c == '\n' || (c >= ' ' && c != KeyEvent.VK_DELETE
                                     && c != KeyEvent.CHAR_UNDEFINED
                                     && !e.isControlDown() && !e.isAltDown())) {
                // Only newline and printable characters typed without Ctrl or Alt are inserted;
                // DEL and undefined characters fall to the `return` below.
                doc.insertString(len, String.valueOf(c), null);
            } else {
                return;
            }
        } catch (BadLocationException blx) {
            Debug.exception(this, "keyTyped", blx, true);
            return;
        }
        // Reached only after the document edit worked. `CaptionBuffer` turns '\b' into the removal
        // of its last unsent character when it can.
        buffer.write(c);
        pane.setCaretPosition(doc.getLength());
    }
}
