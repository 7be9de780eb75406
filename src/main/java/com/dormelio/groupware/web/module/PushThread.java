package com.dormelio.groupware.web.module;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.WorkerThread;

class PushThread
    extends WorkerThread
{
    //--Instance Variables-----------------------------------------------------------

    private String url;

    //-Other Variables------------------

    private final WebBean owner;

    //--Constructors-----------------------------------------------------------------

    public PushThread (WebBean bean, String target)
    {
        super("WebTour PushThread");
        owner = bean;
        url = target;
    }

    //########## WorkerThread Support ##############################################

    public void run ()
    {
        try {

            // The result replaces url before the launch, so a launch failure reports the prefixed
            // form, while a checkURL failure reports the text as it was received.
            url = owner.checkURL(url);
            BrowserUtil.gotoURL(url);

        } catch (Exception ex) {

            ModalDialog.showMessageDialog (
                owner.getAppFrame(),
                owner.i18n.getString ("WebBean.CantLaunchBrowserMsg", url, ex.getMessage()),
                owner.i18n.getString ("WebBean.CantLaunchBrowserTitle"),
                0
            );
        }
    }
}
