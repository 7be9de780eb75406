package com.dormelio.platform;

/**
 * The application registered with the platform through
 * {@link Platform#setApplication(PlatformApp)}, so that platform menus
 * (such as the Mac application menu) can reach its About and Quit actions.
 */
public interface PlatformApp
{
    /**
     * Shows the application's About information.
     */
    void doAbout();

    /**
     * Asks the application to quit.
     *
     * @return <tt>false</tt> if the quit was refused.
     */
    boolean doQuit();
}
