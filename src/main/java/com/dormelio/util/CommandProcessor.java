package com.dormelio.util;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A command interpretter.  This class receives input from a reader and
 * interprets it based on a number of registered commands.  Commands an
 * implement any function the user desires, but it is suggested to use
 * telnet command/response codes.
 *
 * @see Command
 */
public class CommandProcessor
	implements CmdResponses
{
	/**
	 * The input stream.
	 */
	private BufferedReader console;

	/**
	 * The output stream.
	 */
	private PrintStream out = System.out;

	/**
	 * The error output stream.
	 */
	private PrintStream err = System.err;

	/**
	 * The prompt.
	 */
	private String prompt = ">> ";

	/**
	 * The commands, in alphabetical order.
	 */
	TreeMap commands = new TreeMap(new StringComparator());

	/**
	 * True when the command processor should exit the request loop.
	 */
	private volatile boolean done = false;

	/**
	 * Handles unknown commands.
	 */
	private Command unknownCmd = null;

	/**
	 * Prints help text.
	 */
	private Command helpCmd = null;

	/**
	 * True if another command line is expected (set to false to suppress
	 * the next input prompt).
	 */
	private boolean printPrompt = true;


	/**
	 * Constructs a command processor.  The default input stream will be the
	 * "console" or <code>System.in</code>.  If you want to operate on
	 * a different stream (such as a <code>FileReader</code>, you can set
	 * the input stream with <code>setReader()</code>.
	 */
	public CommandProcessor()
	{
		InputStreamReader reader = new InputStreamReader(System.in);
		this.console = new BufferedReader(reader);

		// The unknown and help handlers are kept outside the command map. They never appear in the
		// help listing, and a registered command named "help" takes precedence over this one.
		this.unknownCmd = new CommandAdapter() {
			public void execute(CommandProcessor cmd, String name, StringTokenizer args) {
				this.beginResponse(400, "UnknownCommand - " + name);
				this.appendResponse("Type 'help' for a list of commands.");
				this.endResponse();
			}
		};

		this.helpCmd = new CommandAdapter() {
			public void execute(CommandProcessor cmd, String name, StringTokenizer args) {
				if (args.hasMoreTokens())
				{
					String which = args.nextToken();
					Command what = cmd.getCommand(which);

					if (what == null)
					{
						this.beginResponse(401, "Unknown command - " + which);
						this.appendResponse("Type 'help' for a list of commands.");
						this.endResponse();
					}
					else
						this.sendResponse(200, what.getUsage(which));
				}
				else
				{
					// Only reached with no argument; lists the registered commands in the order of
					// the map's comparator.
					Set keys = CommandProcessor.this.commands.keySet();
					Iterator i = keys.iterator();

					this.beginResponse(200, "List of available commands:");

					while (i.hasNext())
					{
						String which = (String) i.next();
						Command what = (Command) CommandProcessor.this.commands.get(which);
						StringBuffer msg = new StringBuffer("  ");

						// Commands whose description is null are left out of the listing.
						if (what.getDescription() != null)
						{
							msg.append(which);

							// Pads the name to 22 columns, so "quit" gets 18 spaces. Names of 22
							// or more characters get none, and the description follows them
							// directly.
							for (int w = 0; w < (22 - which.length()); w++)
								msg.append(" ");

							msg.append(what.getDescription());
							this.appendResponse(msg.toString());
						}
					} /** end of while() loop **/

					this.endResponse();
				}
			}
		};
	} /** end of CommandProcessor() constructor ()**/


	/**
	 * Sets the input stream to an arbitrary reader.
	 */
	public void setReader(BufferedReader in)
	{
		// Registered commands and both built-in handlers share the processor's reader; commands
		// added later pick it up in addCommand.
		Iterator i = this.commands.values().iterator();

		this.console = in;

		while (i.hasNext())
		{
			Command cmd = (Command) i.next();
			cmd.setReader(this.console);
		}

		this.unknownCmd.setReader(this.console);
		this.helpCmd.setReader(this.console);
	}

	/**
	 * Returns the input stream.
	 */
	public BufferedReader getReader()
	{
		return this.console;
	}

	/**
	 * Sets the output stream.
	 */
	public void setOutputStream(PrintStream out)
	{
		Iterator i = this.commands.values().iterator();

		this.out = out;

		while (i.hasNext())
		{
			Command cmd = (Command) i.next();
			cmd.setOutputStream(out);
		}

		this.unknownCmd.setOutputStream(out);
		this.helpCmd.setOutputStream(out);
	}

	/**
	 * Returns the output stream.
	 */
	public PrintStream getOutputStream()
	{
		return this.out;
	}

	/**
	 * Sets the error output stream.
	 */
	public void setErrorStream(PrintStream err)
	{
		Iterator i = this.commands.values().iterator();

		this.err = err;

		while (i.hasNext())
		{
			Command cmd = (Command) i.next();
			cmd.setErrorStream(err);
		}

		this.unknownCmd.setErrorStream(err);
		this.helpCmd.setErrorStream(err);
	}

	/**
	 * Returns the error output stream.
	 */
	public PrintStream getErrorStream()
	{
		return this.err;
	}

	/**
	 * Sets the command prompt.
	 */
	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	/**
	 * Returns the command prompt.
	 */
	public String getPrompt()
	{
		return this.prompt;
	}

	/**
	 * Adds a command to the internal list of known commands.  You may add
	 * as many commands as you wish.  If you add a command with the same
	 * command name, the old command will be overwriten as the new one.
	 */
	public void addCommand(String name, Command cmd)
	{
		/**
		 * We need to update the command to the current state of this
		 * instance before adding it to the list.
		 **/
		cmd.setReader(this.console);
		cmd.setOutputStream(this.out);
		cmd.setErrorStream(this.err);

		// Putting a name already present replaces the earlier command, which keeps the streams it
		// was given.
		this.commands.put(name, cmd);
	} /** end of addCommand method () **/


	/**
	 * Removes a command from the list of known commands.  If this is done
	 * while inside the command processor loop, the new command stack will
	 * be in effect on the very next command (including unknown and help).
	 */
	public Command removeCommand(String name)
	{
		return (Command) this.commands.remove(name);
	}

	/**
	 * Returns the associated command, or null if none are found.
	 */
	public Command getCommand(String name)
	{
		return (Command) this.commands.get(name);
	}

	/**
	 * Returns an iterator over all command names.
	 */
	public Iterator iterator()
	{
		return this.commands.keySet().iterator();
	}

	/**
	 * Starts the internal read/execute loop.  The loop is exited when the
	 * user closes the stream connection or when <code>stop()</code> is
	 * called.
	 */
	public void run()
		throws IOException
	{
		String line, name;

		// Reset on entry, so a stop() issued before run() does not keep the loop from starting.
		this.done = false;
		this.printPrompt = true;

		// The loop does not start, or ends, once no commands are registered; the built-in help and
		// unknown handlers do not count. done is volatile so a stop() from another thread is seen,
		// but only after the pending readLine returns.
		while (!this.done && !((AbstractMap) this.commands).isEmpty())
		{
			if (this.printPrompt)
				this.out.print(this.prompt);

			line = this.console.readLine();

			// End of input is reported as EOFException rather than a normal return.
			if (line == null)
				throw new EOFException();

			// Reset before the command runs so that suppressPrompt() affects only the prompt that
			// follows this command.
			this.printPrompt = true;

			StringTokenizer parser = new StringTokenizer(line);

			// Blank or whitespace-only lines are skipped and the prompt is shown again.
			if (!parser.hasMoreTokens())
				continue;

			name = parser.nextToken();

			/** find and execute command **/
			Command cmd = this.getCommand(name);

			// The remaining tokens on the line are handed to the command as its arguments.
			if (cmd != null)
				cmd.execute(this, name, parser);
			else if (name.equals("help"))
				this.helpCmd.execute(this, name, parser);
			else
				this.unknownCmd.execute(this, name, parser);
		}
	}

	/**
	 * May be called from within an executing command to suppress printing
	 * of the next input prompt.  Calling this methods more than once will
	 * have no effect.
	 */
	public void suppressPrompt()
	{
		this.printPrompt = false;
	}

	/**
	 * Tells <code>run()</code> to terminate the loop.
	 */
	public void stop()
	{
		this.done = true;
	}
}
