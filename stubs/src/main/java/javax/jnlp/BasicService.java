/*
 * Stand-in for the system web browser, reached through the Java Web Start BasicService
 * (javax.jnlp.BasicService), which com.dormelio.util.BrowserUtil calls by reflection to open help,
 * support and web-site pages. No web browser can be had where the program runs, so each URL it is
 * handed is recorded: one line on the standard output and one line appended to the file named by
 * the system property "browser.standin.log" (default browser-standin.log in java.io.tmpdir).
 */
package javax.jnlp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

/**
 * Records the documents the program asks the web browser to show.
 */
public class BasicService
{
  BasicService()
  {
  }

  /**
   * Records the URL as shown.
   *
   * @param url the document the browser is asked to show
   * @return true once the URL is recorded, false if the record file can't be written
   */
  public synchronized boolean showDocument(URL url)
  {
    System.out.println("Browser stand-in: showDocument " + url);
    String log = System.getProperty("browser.standin.log",
      new File(System.getProperty("java.io.tmpdir"), "browser-standin.log").getPath());
    try
    {
      PrintWriter out = new PrintWriter(new FileWriter(log, true));
      out.println(url);
      out.close();
      return(true);
    }
    catch(IOException ex)
    {
      return(false);
    }
  }
}
