package com.dormelio.util;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Command which turns debug flags on or off and redirects the debug log
 * to the console or a file.
 */
public class TraceCmd extends CommandAdapter
{

	public TraceCmd()
	{
		setDescription("Select debugging output and redirection.");
		setUsage("usage: @ on|off <traceFlagName>\n" +
		         "           @ log console|<log file name");
	}

	public void execute(CommandProcessor cp, String cmd, StringTokenizer args)
	{
		String state = null;
		String flag = null;

		if (args.hasMoreTokens()) state = args.nextToken();	         
		if (args.hasMoreTokens()) flag = args.nextToken();   

		if ((state == null) || (flag == null) || (args.hasMoreTokens()))
		{
				// if we don't get exactly two arguments, fail with 401 and the usage
				sendResponse (401,getUsage(cmd));
		}
		else
		{
				// on and off take the second token as a debug flag name.
				if (state.equalsIgnoreCase("on"))
				{
						DebugFlag f = Debug.getDebugFlag(flag);
						f.setEnabled(true);
				}
				else if (state.equalsIgnoreCase("off"))
				{
						DebugFlag f = Debug.getDebugFlag(flag);
						f.setEnabled(false);
				}
				else if (state.equalsIgnoreCase("log"))
				{
						// "console", in any case, sends the log to System.err. Any other word is
						// taken as a file path.
						if (flag.equalsIgnoreCase("console"))
								Debug.setLogStream(System.err);
						else
						{
								try
								{
										File f = new File(flag);
										Debug.setLogFile (f);
								}
								catch (Exception ex)
								{
										// Replies 400 and skips the OK reply.
										sendResponse(400, "Unable to set log file " + flag + " - "+ ex);
										return;
								}
						}
				}
				else
				{
						sendResponse (401, getUsage(cmd));
						return;
				}
					// Reached only after a recognised action succeeded.
					sendResponse (200, "OK");
		}
	}
}
