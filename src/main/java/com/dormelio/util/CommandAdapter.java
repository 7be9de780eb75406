package com.dormelio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A convenience adapter for implementing commands.  This adapter takes
 * care of the implementation details for I/O and response codes.  Implement
 * the <code>execute</code> method to provide the command's functionality.
 *
 * @see Command
 */
public abstract class CommandAdapter
	implements Command
{
	/**
	 * The input stream.
	 */
	protected BufferedReader console = null;

	/**
	 * The output stream.
	 */
	protected PrintStream out = System.out;

	/**
	 * The error output stream.
	 */
	protected PrintStream err = System.err;

	/**
	 * The command's description.
	 */
	protected String desc = "No description available.";

	/**
	 * The command's syntax.
	 */
	protected String usage = "usage: @";

	/**
	 * The response code for a multi-line response.
	 */
	private int responseCode = -1;

	/**
	 * The response message for a multi-line response.
	 */
	private String responseMsg = null;


	/**
	 * Constructs a command adapter.  The default input stream will be the
	 * "console" or <code>System.in</code>.  If you want to operate on
	 * a different stream (such as a <code>FileReader</code>, you can set
	 * the input stream with <code>setReader()</code>.
	 */
	public CommandAdapter()
	{
		// Each adapter starts with its own reader over System.in; CommandProcessor.addCommand
		// replaces it with the processor's reader.
		InputStreamReader reader = new InputStreamReader(System.in);
		this.console = new BufferedReader(reader);
	}

	/**
	 * Sets the input stream from which this command receives arguments.
	 */
	public void setReader(BufferedReader in)
	{
		this.console = in;
	}

	/**
	 * Returns the input stream from which this command receives arguments.
	 */
	public BufferedReader getReader()
	{
		return this.console;
	}

	/**
	 * Sets the output stream to which this command writes its output.
	 */
	public void setOutputStream(PrintStream out)
	{
		this.out = out;
	}

	/**
	 * Returns the output stream to which this command writes its output.
	 */
	public PrintStream getOutputStream()
	{
		return this.out;
	}

	/**
	 * Sets the output stream to which this command writes its errors.
	 */
	public void setErrorStream(PrintStream err)
	{
		this.err = err;
	}

	/**
	 * Returns the output stream to which this command writes its errors.
	 */
	public PrintStream getErrorStream()
	{
		return this.err;
	}

	/**
	 * Sets the description of this command.
	 */
	public void setDescription(String desc)
	{
		this.desc = desc;
	}

	/**
	 * Returns the description of this command.
	 */
	public String getDescription()
	{
		return this.desc;
	}

	/**
	 * Sets the usage syntax of this command.  Enter a description
	 * of how to use the command.  The sequence "@" is replaced with
	 * the full command name.  For example, "usage: @ [-a]" is valid for
	 * the command "play".  If the user requests help on the play command
	 * (i.e. "help play"), the help command will print back the symantic
	 * description above, replacing "@" with "play" as follows: "usage:
	 * play [-a]"
	 */
	public void setUsage(String usage)
	{
		this.usage = usage;
	}

	/**
	 * Returns the usage syntax of this command.  The sequence "@" is
	 * replaced with the full command name.  Example output of this command
	 * is "usage: play [-a]"
	 */
	public String getUsage(String name)
	{
		// Every "@" is replaced, not just the first; a usage with no "@" comes back unchanged.
		StringBuffer str = new StringBuffer();

		for (int i = 0; i < this.usage.length(); i++)
		{
			char c = this.usage.charAt(i);

			if (c == '@')
				str.append(name);
			else
				str.append(c);
		}

		return str.toString();
	}

	/**
	 * Convenience method for sending a single- or multi-line response
	 * back to the client.  If there is a newline '\n' in the message,
	 * the extra code of 10 is added to the response code, and the message
	 * is terminated with a line containing only "." if it isn't already.
	 *
	 * @param code The response code.
	 * @param msg The response message (can be multiple lines).
	 */
	protected void sendResponse(int code, String msg)
	{
		// A null message throws here. With a newline the code gains 10, so code 200 with "a\nb"
		// goes out as "210 a", "b" and a closing "." line. A message already ending in "\n." does
		// not get a second terminator.
		if (msg.indexOf('\n') >= 0)
		{
			code += 10;

			if (msg.endsWith("\n."))
				this.out.println(String.valueOf(code) + " " + msg);
			else
				this.out.println(String.valueOf(code) + " " + msg + "\n.");
		}
		else
			this.out.println(String.valueOf(code) + " " + msg);
	}

	/**
	 * Convenience method for beginning a multi-line response.  If a multi-
	 * line response has not yet started, this method will send a single
	 * line response.  Otherwise this method will append a '.' to finish any
	 * earlier response.
	 *
	 * @param code The response code.
	 * @param msg The first part of the response message (cannot be multiple
	 *     lines).
	 */
	protected void beginResponse(int code, String msg)
	{
		// State rule: a responseCode of -1 means no response is open. A non-null responseMsg means
		// the first line is held and not yet sent. A positive code with a null message means body
		// lines were sent and still need a "." line. A new begin first finishes whatever is open.
		if (this.responseMsg != null)
			this.sendResponse(this.responseCode, this.responseMsg);
		else if (this.responseCode > 0)
			this.out.println(".");

		this.responseCode = code;
		this.responseMsg = msg;
	}

	/**
	 * Convenience method for appending to a multi-line response.
	 *
	 * @param msg The next part of the response message (cannot be multiple
	 *     lines).
	 */
	protected void appendResponse(String msg)
	{
		if (this.responseMsg != null)
		{
			// The first appended line turns the held line into a multi-line header, so a begin
			// with 200 is sent as "210 ..." before the body lines.
			this.responseCode += 10;
			this.sendResponse(this.responseCode, this.responseMsg);
			this.responseMsg = null;
		}

		// When no response is open the line is dropped, not printed.
		if (this.responseCode > 0)
			this.out.println(msg);
	}

	/**
	 * Convenience method for ending a multi-line response.
	 */
	protected void endResponse()
	{
		// A begin with no appends goes out as one line with its original code and no "."
		// terminator.
		if (this.responseMsg != null)
			this.sendResponse(this.responseCode, this.responseMsg);
		else if (this.responseCode > 0)
			this.out.println(".");

		// Reset so the next begin does not emit a stray "." for this response.
		this.responseCode = -1;
		this.responseMsg = null;
	}

	/**
	 * Executes a command with the given arguments.
	 *
	 * @param cmd The command processor through which this command executes.
	 * @param name The name of the command the user typed.
	 * @param args A tokenizer over the arguments.
	 */
	public abstract void execute(CommandProcessor cmd, String name, StringTokenizer args);
}
