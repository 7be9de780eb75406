package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ThreadGroupLocal;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * VClass Main. This class is the root object for the classroom client.
 */
public class Main extends Thread
{
  /**
   * Runs when the class loads, so the property and locale are set before any window exists.
   */
  static
  {
    // turn off apples strict positioning
    System.getProperties().put(
      "apple.awt.window.position.forceSafeProgrammaticPositioning", "false");

    // Only on 1.1 JVMs, the default locale is built from user.language and user.region, with a
    // missing region becoming an empty country.
    if (Platform.checkJavaVersion("1.1*"))
    {
      String lang = System.getProperty("user.language");
      String cntry = System.getProperty("user.region");

      if (lang != null)
      {
        if (cntry == null)
          cntry = "";

        Locale.setDefault(new Locale(lang, cntry));
      } // end if
    } // end if
  } // end static

  /** Our exception handling thread group */
  protected static ThreadGroup ExTRAgroup = new ThreadGroupLocal("ExTRAgroup")
    {
      // ThreadDeath is what Thread.stop raises and is ignored. Every other uncaught throwable is
      // reported.
      public void uncaughtException(Thread t, Throwable e)
      {
        if (!(e instanceof ThreadDeath))
          Debug.exception(Main.class, "uncaughtException", e, true);
      } // end uncaughtException()
    }; // end ExTRAgroup

  // privates
  private String[] arglist;

  /**
   * Create the application thread
   *
   * @param args the main() argument strings
   */
  public Main(String[] args)
  {
    // Threads created from this one inherit ExTRAgroup, so their uncaught exceptions also reach
    // the handler above.
    super(ExTRAgroup, "Main");

    arglist = args;
  } // end Main()

  /**
   * application work body
   */
  public void run()
  {
    // register the ThreadCheckingRepaintManager if it is available
    try
    {
      // The class is looked up by name so the client still runs when it is absent. Any failure is
      // logged only when the debug flag is on.
      Class tcrm = Class.forName(
          "com.dormelio.util.ThreadCheckingRepaintManager");

      Method install = tcrm.getMethod("install");

      install.invoke(null);
    } // end try
    catch (Throwable t)
    {
      // Don't care, if it can't be installed they'll have to make do without.
      if (VClassFlags.DEBUG.show())
      {
        Debug.message(this, "run", Debug.getStackTrace(t));
      } // end if
    } // end catch

    VersionManager verMgr = VersionManager.getInstance();
    I18n branding = new I18n(this);

    verMgr.registerProduct(this);

    VClass.launch(arglist, branding);
  } // end run()
} // end class Main
