/*
 * Handles a console command that accepts no arguments: extra tokens get a 401 usage reply,
 * otherwise the processor passed at construction hangs up.
 */
package com.dormelio.util;

import java.util.StringTokenizer;

public class HangupCmd extends CommandAdapter {
    RemoteCommandProcessor rcp = null;

    public HangupCmd(RemoteCommandProcessor cp) {
        setDescription("Hang up the remote management console connection.");
        setUsage("usage: @");
        rcp = cp;
    }

    public void execute(CommandProcessor cp, String cmd, StringTokenizer args) {
        // Rejecting first means a mistyped command never drops the connection.
        if (args.hasMoreTokens()) {
            sendResponse(401, getUsage(cmd));
            return;
        }

        rcp.hangup();
    }
}
