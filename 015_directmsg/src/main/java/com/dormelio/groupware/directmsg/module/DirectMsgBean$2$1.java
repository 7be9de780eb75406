package com.dormelio.groupware.directmsg.module;

class DirectMsgBean$2$1 implements Runnable {
    private final DirectMsgBean$2 outer;

    DirectMsgBean$2$1(DirectMsgBean$2 directmsgbean_2) {
        outer = directmsgbean_2;
    }

    public void run() {
        // A negative position means none was chosen, so the divider goes to its maximum. The value
        // is then clamped into the splitter's allowed range.
        if (outer.bean.initDividerPos < 0)
            outer.bean.initDividerPos = outer.bean.splitter
                    .getMaximumDividerLocation();
        if (outer.bean.initDividerPos < outer.bean.splitter
                .getMinimumDividerLocation())
            outer.bean.initDividerPos = outer.bean.splitter
                    .getMinimumDividerLocation();
        if (outer.bean.initDividerPos > outer.bean.splitter
                .getMaximumDividerLocation())
            outer.bean.initDividerPos = outer.bean.splitter
                    .getMaximumDividerLocation();
        outer.bean.splitter.setDividerLocation(outer.bean.initDividerPos);
    }
}
