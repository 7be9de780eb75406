/*
 * Text action that triggers the bean's send only when the event's text component is the bean's
 * message component, and does nothing for others.
 */
package com.dormelio.groupware.directmsg.module;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

class DirectMsgBean$9 extends TextAction {
    private final DirectMsgBean bean;

    DirectMsgBean$9(DirectMsgBean directmsgbean, String s) {
        super(s);
        bean = directmsgbean;
    }

    public void actionPerformed(ActionEvent actionevent) {
        JTextComponent jtextcomponent = getTextComponent(actionevent);
        if (jtextcomponent == bean.message)
            bean.send();
    }
}
