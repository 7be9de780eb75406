package com.dormelio.groupware.directmsg.module;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DirectMsgBean$10 extends KeyAdapter {
    private final DirectMsgBean bean;

    DirectMsgBean$10(DirectMsgBean directmsgbean) {
        bean = directmsgbean;
    }

    /**
     * Both key handlers just forward the message field's events to the bean.
     */
    public void keyTyped(KeyEvent keyevent) {
        bean.message_keyTyped(keyevent);
    }

    public void keyPressed(KeyEvent keyevent) {
        bean.message_keyPressed(keyevent);
    }
}
