/*
 * Carries out one guided navigation off the calling thread, either a whole-page move or, when a
 * frame name is given, a move within that frame. While the embedded browser's init state is not
 * failed, the URL goes to the owner's pane. Otherwise a whole-page move opens in the external
 * browser and is reported to owner.onNavigate. If the embedded browser is still initializing, the
 * thread then waits up to ten seconds for a result and, on failure, hands the tour over to the
 * external-browser path. Any exception shows an error dialog and sets the owner's state to closed.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.browser.NavigationEvent;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.WorkerThread;

/**
 * Class TourThread is a <code>WorkerThread</code>
 */
class TourThread
    extends WorkerThread
{
    //--Instance Variables-----------------------------------------------------------

    String frm;
    String url;

    //-Other Variables------------------

    private final WebBean owner;

    //--Constructors-----------------------------------------------------------------

    public TourThread (WebBean bean, String frame, String target)
    {
        super("WebTour TourThread");
        owner = bean;

        frm = frame;
        url = target;
    }

    //########## WorkerThread Support ##############################################


    public void run ()
    {
        try {
            byte initState = owner.getInitState();

            if(frm == null) {
                url = owner.checkURL(url);

                // An unknown init state counts as usable here, so the pane is tried before
                // initialization settles and the wait below decides afterwards.
                if(initState != WebBean.INIT_FAILED) {
                    owner.pane.openURL(url);
                    owner.setState(owner.STATE_OPEN);
                } else {
                    BrowserUtil.gotoURL(url);
                    owner.setState(owner.STATE_EXTERN);
                    owner.onNavigate(new NavigationEvent(this, url));
                }
            } else {
                // Frame moves are skipped when the pane has failed; their URL has not been checked
                // yet and is checked only if the fallback below needs it.
                if(initState != WebBean.INIT_FAILED) {
                    owner.pane.openURL(frm, url);
                }
            }

            // Wait up to 10 seconds for the embedded browser to finish initializing
            if(initState == WebBean.INIT_UNKNOWN) {
                long now = System.currentTimeMillis();
                // Example: with 2500 ms left the loop sleeps 1000, 1000 and then 500 ms, reading
                // the init state after each nap, so it stops within a second of the state
                // settling.
                long check = now + 10000L;

                while(true) {
                    now = System.currentTimeMillis();
                    long delay = check - now;

                    if(delay <= 0) break;

                    try {
                        Thread.sleep(Math.min(1000L, delay));
                    } catch(InterruptedException iex) {
                        // Keep waiting
                    }

                    if(owner.getInitState() != WebBean.INIT_UNKNOWN) break;
                }

                if(owner.getInitState() == WebBean.INIT_FAILED) {
                    // A guide whose browser failed ends the embedded tour and re-sends the same
                    // URL as a push (command 1), so participants open it externally, then drops
                    // the guide role.
                    if(owner.amTourGuide) {
                        owner.tourClose();
                        owner.pushURL(url);
                        owner.amTourGuide = false;
                        owner.guide.setSelected(false);
                    } else {
                        if(frm != null) url = owner.checkURL(url);
                        owner.setState(WebBean.STATE_EXTERN);
                        BrowserUtil.gotoURL(url);
                    }
                }
            }
        } catch (Exception ex) {

            ModalDialog.showMessageDialog (
                owner.getAppFrame(),
                owner.i18n.getString ("WebBean.CantLaunchBrowserMsg", url, ex.getMessage()),
                owner.i18n.getString ("WebBean.CantLaunchBrowserTitle"),
                0
            );

            owner.setState(owner.STATE_CLOSED);
        }
    }
}
