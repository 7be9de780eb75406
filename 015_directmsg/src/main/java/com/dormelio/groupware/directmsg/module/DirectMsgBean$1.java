package com.dormelio.groupware.directmsg.module;

import com.dormelio.util.Debug;

import javax.swing.JTextArea;
import javax.swing.text.Keymap;

class DirectMsgBean$1 extends JTextArea {
    private final DirectMsgBean bean;

    DirectMsgBean$1(DirectMsgBean directmsgbean) {
        bean = directmsgbean;
    }

    public void setKeymap(Keymap keymap) {
        try {
            // Any non-null keymap other than the bean's messageMap is swapped for it; null is
            // passed through. On error the given keymap is still applied.
            if (bean != null && keymap != null && keymap != bean.messageMap)
                keymap = bean.messageMap;
        } catch (Throwable throwable) {
            com.dormelio.util.Debug.message(this, "setKeymap",
                    com.dormelio.util.Debug.getStackTrace(throwable));
        }
        super.setKeymap(keymap);
    }
}
