package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.util.Debug;

class DirectMsgBean$2 extends ModuleUIStatusAdapter {
    final DirectMsgBean bean;

    DirectMsgBean$2(DirectMsgBean directmsgbean) {
        bean = directmsgbean;
    }

    public void moduleContainerChanged(ModuleUIStatusEvent moduleuistatusevent) {
        if (moduleuistatusevent.isAvailable()) {
            // The bean shows in its own container; the divider is placed only on the first such
            // event, later on the Swing thread.
            bean.showInBean();
            bean.isBeanShowing = true;
            bean.isAuxShowing = false;
            if (!bean.dividerSet) {
                bean.dividerSet = true;
                Debug.swingInvokeLater(new DirectMsgBean$2$1(this));
            }
        } else
            bean.isBeanShowing = false;
        // Every handler rechecks unseen messages after changing the showing flags and updates the
        // indicator when updateUnseen returns true.
        if (bean.updateUnseen())
            bean.setUnseen();
    }

    public void moduleAuxControllerChanged(
            ModuleUIStatusEvent moduleuistatusevent) {
        if (moduleuistatusevent.isAvailable()) {
            bean.isBeanShowing = false;
            bean.showInAuxCon();
        }
        if (bean.updateUnseen())
            bean.setUnseen();
    }

    public void moduleAuxContentChanged(ModuleUIStatusEvent moduleuistatusevent) {
        if (moduleuistatusevent.isAvailable())
            bean.isAuxShowing = true;
        else {
            bean.isAuxShowing = false;
            // Losing the aux content also clears the aux selector.
            bean.auxSelector.setSelected(false);
        }
        if (bean.updateUnseen())
            bean.setUnseen();
    }
}
