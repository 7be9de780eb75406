/*
 * Stand-in for the Java Web Start service lookup (javax.jnlp.ServiceManager), which the JDK no
 * longer has. com.dormelio.util.BrowserUtil looks this class up by reflection and hands every URL
 * meant for the system web browser to the BasicService found here; no web browser can be had
 * where the program runs, so BasicService records the URL instead of showing it.
 */
package javax.jnlp;

/**
 * Finds the services of the stand-in runtime by name.
 */
public final class ServiceManager
{
  private static final BasicService basicService = new BasicService();

  private ServiceManager()
  {
  }

  /**
   * Returns the service with the given name, or null if the stand-in has none of that name.
   *
   * @param name the service's interface name, e.g. "javax.jnlp.BasicService"
   */
  public static Object lookup(String name)
  {
    if("javax.jnlp.BasicService".equals(name))
      return(basicService);
    return(null);
  }
}
