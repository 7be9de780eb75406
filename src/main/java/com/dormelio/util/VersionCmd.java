package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.util.StringTokenizer;

/**
 * Command to get the product's version information. The response holds the
 * version information as delivered by the VersionManager, followed by the
 * platform and Java information.
 * 
 * @see VersionManager
 */
public class VersionCmd extends CommandAdapter
{
    private String version = null;

    /**
     * Execute this command.
     * 
     * @param prcs
     *            the command processor who executes this command.
     * @param cmnd
     *            the command name (ignored).
     * @param prms
     *            the processed command arguments (ignored).
     */
    public void execute(CommandProcessor prcs, String cmnd, StringTokenizer prms)
    {
        VersionManager vm = VersionManager.getInstance();

        // The command name and arguments are ignored. The body is the version text, a blank line,
        // the platform info, then the Java info on its own line.
        sendResponse(201, vm.toString() + "\n\n" + Platform.getInfo() +
                "\n" + Platform.getJavaInfo());
    }
}
