/*
 * Collects reports of uncaught exceptions and lets the user send them. postException drops a
 * throwable that is outside the registered packages, that repeats an earlier trace, or that
 * arrives during shutdown. Otherwise it copies the shared static fields and builds a frame that
 * adds platform, locale and trace data. It then centers the frame and registers it as active. From
 * the frame the user can preview, abort or send; sending PUTs an XML document to the target URL
 * and saves the e-mail in a properties file. exit holds back System.exit until the last active
 * dialog closes.
 */
package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;
import java.awt.GridBagConstraints;
import com.dormelio.platform.Platform;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ExTRA extends JFrame
{
	/** Default message resource */
	private static final String DFT_MESSAGE = "/com/dormelio/util/ExTRA.html";
	/** Default dialog height */
	private static final int DFT_HEIGHT = 320;
	/** Default dialog width */
	private static final int DFT_WIDTH = 480;

	/**
	 * Settings file name, resolved against the user.home directory; it holds the e-mail address
	 * under the key prefix plus ".email".
	 */
	public static final String EXTRA_SETTINGS = ".ExTRA.properties";
	private static I18n i18n = new I18n(ExTRA.class);

	/** Collection of field name/value pairs */
	private static TreeMap fields = new TreeMap(new StringComparator());
	/** Target URL for reporting */
	private static URL target = null;
	/** Properties prefix */
	private static String prefix = null;
	/** Message body resource */
	private static String messageRsrc = DFT_MESSAGE;
	/** Message body URL */
	private static URL messageURL = null;
	/** Message body HTML */
	private static String messageHtml = null;
	/** Icon to use for dialog */
	private static ImageIcon icon = null;
	/** List of exceptions already reported */
	private static LinkedList history = new LinkedList();
	/** Currently active */
	private static LinkedList active = new LinkedList();
	/** Are we in the process of exiting */
	private static boolean exiting = false;
	/** Exit status */
	private static int exitStatus = 0;
	/** Heirarchies that we can report against */
	private static LinkedList heirarchies = new LinkedList();

	/** Collection of field name/value pairs that should be reported */
	private TreeMap reportFields = null;
	/** Exception being reported */
	private Throwable exception = null;

	private JPanel actionPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JButton sendBtn = new JButton();
	private JButton abortBtn = new JButton();
	private GridLayout buttonLayout = new GridLayout();
	private BorderLayout actionLayout = new BorderLayout();
	private Border blankBorder;
	private JPanel contentPanel = new JPanel();
	private GridBagLayout contentLayout = new GridBagLayout();
	private JLabel emailLabel = new JLabel();
	private JLabel descLabel = new JLabel();
	private JTextField email = new JTextField();
	private JScrollPane descScroller = new JScrollPane();
	private JTextArea desc = new JTextArea();
	private JButton previewBtn = new JButton();

	private JEditorPane message = null;
	private JScrollPane messageScroller = null;

	/**
	 * Each call appends "com.dormelio" again. A duplicate entry only repeats the same match in
	 * checkHeirarchy.
	 */
	public static void init(URL sendTo, String pfx)
	{
		// A non-null target enables reporting; postException returns at once while it is null.
		target = sendTo;
		prefix = pfx;

		heirarchies.add("com.dormelio");
	}

	/**
	 * The three message sources exclude each other: each setter clears the other two, and jbInit
	 * tries html first, then the URL, then the resource.
	 */
	public static void setMessageResource(String resource)
	{
		messageRsrc = resource;
		messageURL = null;
		messageHtml = null;
	}

	public static void setMessageURL(URL url)
	{
		messageURL = url;
		messageRsrc = null;
		messageHtml = null;
	}

	public static void setMessageHtml(String html)
	{
		messageHtml = html;
		messageURL = null;
		messageRsrc = null;
	}

	public static void setIcon(ImageIcon dlgIcon)
	{
		icon = dlgIcon;
	}

	public static ImageIcon getIcon()
	{
		return icon;
	}

	/**
	 * Package strings are matched as plain substrings of the whole printed trace by
	 * checkHeirarchy; remove drops only the first equal entry, so a package added twice stays
	 * matched once.
	 */
	public static void addHeirarchy(String pkg)
	{
		heirarchies.add(pkg);
	}

	public static void removeHeirarchy(String pkg)
	{
		heirarchies.remove(pkg);
	}

	public static void postException(Throwable t)
	{
		postException(null, t, null, null);
	}

	public static void postException(String src, Throwable t)
	{
		postException(src, t, null, null);
	}

	public static void postException(String src, Throwable t, String msg)
	{
		postException(src, t, msg, null);
	}

	/**
	 * The filters run in this order, and each returns silently: reporting disabled, no registered
	 * package in the trace, a trace already seen, shutdown in progress. The history check records
	 * the signature even when the exiting test then drops the report.
	 */
	public static void postException(String src, Throwable t, String msg, Map extraFields)
	{
		if (target == null)
			return;

		if (!checkHeirarchy(t))
			return;

		if (!checkHistory(t))
			return;

		if (exiting)
			return;

		// The clone leaves the global fields untouched, so source, message and per-call fields
		// belong to this one report only.
		TreeMap reportFields = (TreeMap)fields.clone();

		if (src != null)
			reportFields.put("source", src);

		if (msg != null)
			reportFields.put("message", msg);

		// mergeFields never overwrites an existing key, so an extra field named "source" is
		// ignored when src was given, and global fields also win over extras.
		if (extraFields != null)
			mergeFields(reportFields, extraFields);

		ExTRA extra = new ExTRA(reportFields, t);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		// Centers the fixed 480 by 320 frame; on a 1920 by 1080 screen its origin is (720, 380).
		extra.setBounds((screen.width - DFT_WIDTH) / 2, (screen.height - DFT_HEIGHT) / 2,
			DFT_WIDTH, DFT_HEIGHT);
		activate(extra);
	}

	/**
	 * A null value deletes the field, so getField then returns null for that name.
	 */
	public static void setField(String name, String value)
	{
		if (value == null)
			fields.remove(name);
		else
			fields.put(name, value);
	}

	public static String getField(String name)
	{
		return (String)fields.get(name);
	}

	private static void mergeFields(Map fields, Map adds)
	{
		Iterator it = adds.keySet().iterator();

		while (it.hasNext())
		{
			// A non-String key or value makes a cast throw; that entry is logged and skipped, and
			// the loop goes on with the rest.
			Object cur = it.next();

			try
			{
				String key = (String)cur;

				if (key != null && !fields.containsKey(key))
				{
					String value = (String)adds.get(key);

					if (value != null)
						fields.put(key, value);
				}
			}
			catch (Throwable t)
			{
				Debug.error(ExTRA.class, "mergeFields", "Caught exception processing " + cur +
					": " + Debug.getStackTrace(t));
			}
		}
	}

	/**
	 * The iterator walks the live key set of the shared map, not a copy.
	 */
	public static Iterator iterator()
	{
		return fields.keySet().iterator();
	}

	/**
	 * With no report dialog open it exits at once. Otherwise it hides every other visible frame
	 * and leaves the exit to deactivate, which calls System.exit with this status when the last
	 * dialog closes. A second call while exiting does nothing.
	 */
	public static void exit(int status)
	{
		LinkedList closeList = new LinkedList();

		synchronized (active)
		{
			if (exiting)
				return;

			if (active.isEmpty())
				System.exit(status);

			exiting = true;
			exitStatus = status;

			try
			{
				// Frame.getFrames is looked up by reflection; any failure there is ignored, and
				// the other frames are then left visible.
				Method getFrames = Frame.class.getMethod("getFrames", (Class[])null);
				Frame[] frames = (Frame[])getFrames.invoke(null, (Object[])null);

				for (int i = 0; i < frames.length; i++)
				{
					if (!active.contains(frames[i]) && frames[i].isVisible())
						closeList.add(frames[i]);
				}
			}
			catch (Exception ignored)
			{
			}
		}

		// Only the list of frames is built under the lock; the frames are hidden after it is
		// released.
		Iterator i = closeList.iterator();
		while (i.hasNext())
		{
			Frame f = (Frame)i.next();

			f.setVisible(false);
		}
	}

	private static void activate(ExTRA dlg)
	{
		// Registering and showing share one lock with exit and deactivate, so exit cannot find the
		// list empty while a dialog is being added.
		synchronized (active)
		{
			active.add(dlg);
			dlg.setVisible(true);
		}
	}

	private static void deactivate(ExTRA dlg)
	{
		synchronized (active)
		{
			active.remove(dlg);
			dlg.setVisible(false);

			// A deferred exit from exit completes here, once the last dialog is gone.
			if (exiting && active.isEmpty())
				System.exit(exitStatus);
		}
	}

	/**
	 * Returns true only the first time a given stack trace is seen. The signature is the MD5
	 * digest of the printed trace, held as a BigInteger. If hashing fails, the full trace text is
	 * used instead; if printing the trace fails as well, the report is dropped.
	 */
	private static boolean checkHistory(Throwable t)
	{
		PrintWriter prt = null;
		Object sig = null;

		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			prt = new PrintWriter(bytes);

			MessageDigest md = MessageDigest.getInstance("md5");

			t.printStackTrace(prt);
			prt.close();

			byte[] digest = md.digest(bytes.toByteArray());

			sig = new BigInteger(digest);
		}
		catch (Exception ignored)
		{
		}

		if (sig == null)
		{
			try
			{
				StringWriter writer = new StringWriter();

				prt = new PrintWriter(writer);
				t.printStackTrace(prt);
				prt.close();

				sig = writer.toString();
			}
			catch (Exception ignored)
			{
				return false;
			}
		}

		synchronized (history)
		{
			Iterator i = history.iterator();

			while (i.hasNext())
			{
				// Linear search over every earlier signature; BigInteger and String both compare
				// by value.
				if (sig.equals(i.next()))
					return false;
			}

			history.add(sig);
		}

		return true;
	}

	/**
	 * Returns true when the trace has no frames, or when any registered package string occurs
	 * anywhere in it, including the first line. Example: "java.lang.NullPointerException\n\tat
	 * com.dormelio.x.Y.z(Y.java:10)" contains com.dormelio and passes. A trace whose frames are
	 * all in java.* fails unless another package has been added.
	 */
	private static boolean checkHeirarchy(Throwable t)
	{
		String trace;

		try
		{
			StringWriter writer = new StringWriter();
			PrintWriter prt = new PrintWriter(writer);

			t.printStackTrace(prt);
			prt.close();

			trace = writer.toString();
		}
		catch (Exception ignored)
		{
			return false;
		}

		// A one-line trace, or one with no " at " or tab-at frame after its first line, carries no
		// location to filter on, so it is accepted.
		int linePos = trace.indexOf('\n');

		if (linePos < 0)
			return true;

		if ((trace.indexOf(" at ", linePos) < 0) && (trace.indexOf("\tat ", linePos) < 0))
			return true;

		Iterator i = heirarchies.iterator();

		while (i.hasNext())
		{
			String heir = (String)i.next();

			if (trace.indexOf(heir) >= 0)
				return true;
		}

		return false;
	}

	/**
	 * fld is the same map held in reportFields, so every put here goes into the sent report and
	 * replaces any caller field with the same name, such as "date" or "trace".
	 */
	private ExTRA(TreeMap fld, Throwable t)
	{
		super(i18n.getString("ExTRA.title"));

		Runtime rt = Runtime.getRuntime();
		DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

		reportFields = fld;
		exception = t;

		fld.put("jre", Platform.getJavaInfo());
		fld.put("os", Platform.getOSName() + " " + Platform.getVersionString() + " " + Platform.getArchName());
		fld.put("details", Platform.getDetailedInfo());
		fld.put("memory", Platform.getExtendedMemoryStatus());
		fld.put("thread", Thread.currentThread().getName());
		fld.put("version", VersionManager.getInstance().getVersions());
		fld.put("date", fmt.format(new Date()));

		Locale locale = Locale.getDefault();

		// The locale and language values are two lines each, and appendField writes them as two
		// separate lines.
		fld.put("locale", locale.toString() + "\n" + locale.getDisplayName(Locale.US));
		fld.put("language", locale.getLanguage() + "\n" + locale.getDisplayLanguage(Locale.US));

		// Generate a full stack trace of the exception.
		String stackTrace = generateTrace(t);

		fld.put("trace", stackTrace);

		// If we got an InvocationTargetException, dig out the really
		// interesting exception hidden inside of it.
		if (t instanceof InvocationTargetException)
		{
			InvocationTargetException ite = (InvocationTargetException)t;

			// Only one level is unwrapped; the nested trace is stored under "wrapped".
			fld.put("wrapped", generateTrace(ite.getTargetException()));
		}
		else if (t instanceof ExceptionInInitializerError)
		{
			// If we got an ExceptionInInitializerError, capture that exception as well.
			ExceptionInInitializerError err = (ExceptionInInitializerError)t;

			fld.put("wrapped", generateTrace(err.getException()));
		}

		// If we don't have any stack trace information from the callee,
		// generate a stack trace so we can get better information on where
		// this was called from.
		int linePos = stackTrace.indexOf('\n');
		if ((linePos < 0) ||
			((stackTrace.indexOf(" at ", linePos) < 0) &&
			 (stackTrace.indexOf("\tat ", linePos) < 0)))
		{
			fld.put("reporter", generateTrace(new Throwable()));
		}

		// If building the UI fails, the catch below sets target to null, which makes every later
		// postException return at once, not only this one.
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			// Oops... we had a problem bringing up our UI.  Shutdown ExTRA and
			// proceed to normal exception handling.
			target = null;

			Debug.exception(this, "ExTRA", ex, true);
		}
	}

	private ExTRA()
	{
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			// Oops... we had a problem bringing up our UI.  Shutdown ExTRA and
			// proceed to normal exception handling.
			target = null;

			Debug.exception(this, "ExTRA", ex, true);
		}
	}

	/**
	 * One message source must be set. If html, URL and resource are all null, message stays null
	 * and the first use of it below throws, which the constructors catch.
	 */
	private void jbInit() throws Exception
	{
		if (messageHtml != null)
			message = new JEditorPane("text/html", messageHtml);
		else if (messageURL != null)
			message = new JEditorPane(messageURL);
		else if (messageRsrc != null)
		{
			URL rsrcUrl = getClass().getResource(messageRsrc);

			message = new JEditorPane(rsrcUrl);
		}

		if (icon != null)
		{
			// Platform code 2 gets no frame icon.
			if (Platform.getPlatform() != 2)
				setIconImage(icon.getImage());
		}

		message.setEditable(false);
		messageScroller = new JScrollPane(message, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		blankBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		sendBtn.setText(i18n.getString("ExTRA.send"));
		sendBtn.addActionListener(new ExTRA_sendBtn_actionAdapter(this));
		abortBtn.setText(i18n.getString("ExTRA.dontSend"));
		abortBtn.addActionListener(new ExTRA_abortBtn_actionAdapter(this));
		buttonPanel.setLayout(buttonLayout);
		actionPanel.setLayout(actionLayout);
		buttonLayout.setColumns(2);
		buttonLayout.setHgap(5);
		buttonLayout.setRows(1);
		buttonLayout.setVgap(5);
		buttonPanel.setBorder(blankBorder);
		contentPanel.setLayout(contentLayout);
		emailLabel.setText(i18n.getString("ExTRA.eMail"));
		descLabel.setText(i18n.getString("ExTRA.description"));
		// The e-mail field is prefilled from the settings file and stays empty when no address has
		// been saved.
		email.setText(getEMail());
		desc.setText("");
		previewBtn.setText(i18n.getString("ExTRA.preview"));
		previewBtn.addActionListener(new ExTRA_previewBtn_actionAdapter(this));
		getContentPane().add(actionPanel, BorderLayout.SOUTH);
		actionPanel.add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(previewBtn, null);
		buttonPanel.add(abortBtn, null);
		buttonPanel.add(sendBtn, null);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Grid rows: the message pane spans both columns in row 0, the e-mail in row 1 and the
		// description in row 2. The weights 10 and 3.5 give most of the extra height to the
		// message pane.
		contentPanel.add(emailLabel,
			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 3), 0, 0));
		contentPanel.add(descLabel,
			new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 0, 3), 0, 0));
		contentPanel.add(email,
			new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 0, 0));
		contentPanel.add(descScroller,
			new GridBagConstraints(1, 2, 1, 1, 1.0, 3.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 5), 0, 0));
		contentPanel.add(messageScroller,
			new GridBagConstraints(0, 0, 2, 1, 1.0, 10.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 3, 5), 0, 0));
		descScroller.getViewport().add(desc, null);
	}

	/**
	 * Closing the window counts as not sending: the dialog leaves the active list, which may
	 * complete a pending exit.
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);

		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			deactivate(this);
	}

	private String getEMail()
	{
		Properties props = loadProps();

		// Returns null when no address has been saved under this key.
		return props.getProperty(prefix + ".email");
	}

	/**
	 * An empty or null address removes the saved key rather than storing an empty value.
	 */
	private void setEMail(String address)
	{
		Properties props = loadProps();
		String key = prefix + ".email";

		if ((address == null) || address.equals(""))
			props.remove(key);
		else
			props.put(key, address);

		storeProps(props);
	}

	private File getPropsFile()
	{
		// A null result, when user.home is unset, turns both loading and storing into no-ops.
		String home = System.getProperty("user.home");

		if (home == null)
			return null;

		return new File(home, EXTRA_SETTINGS);
	}

	/**
	 * Returns empty properties when there is no home directory, no file, or a read error.
	 */
	private Properties loadProps()
	{
		Properties props = new Properties();
		File propFile = getPropsFile();

		if (propFile != null)
		{
			try
			{
				if (propFile.exists())
				{
					FileInputStream propStream = new FileInputStream(propFile);

					props.load(propStream);
					propStream.close();
				}
			}
			catch (Exception ignored)
			{
			}
		}

		return props;
	}

	/**
	 * Write errors are ignored; the address is then simply not remembered.
	 */
	private void storeProps(Properties props)
	{
		File propFile = getPropsFile();

		if (propFile != null)
		{
			try
			{
				FileOutputStream stream = new FileOutputStream(propFile);

				Compatibility.storeProperties(props, stream, "ExTRA Properties");
				stream.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Builds the XML body: the eMail and description from the form come first, then every report
	 * field in the map's key order. appendField leaves out blank values.
	 */
	private String generateReport()
	{
		StringBuffer report = new StringBuffer();

		report.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		report.append("<ExTRA>\n");

		appendField(report, "eMail", email.getText());
		appendField(report, "description", desc.getText());

		Iterator i = reportFields.keySet().iterator();

		while (i.hasNext())
		{
			String name = (String)i.next();
			String value = (String)reportFields.get(name);

			appendField(report, name, value);
		}

		report.append("</ExTRA>\n");

		return report.toString();
	}

	/**
	 * Returns the trace with both CR and LF treated as line ends and empty lines dropped;
	 * "a\r\n\tat b\r\n" becomes "a\n\tat b\n".
	 */
	private String generateTrace(Throwable t)
	{
		StringWriter write = new StringWriter();
		PrintWriter print = new PrintWriter(write);

		t.printStackTrace(print);

		String trace = write.toString();
		StringTokenizer parser = new StringTokenizer(trace, "\n\r");
		StringBuffer buf = new StringBuffer();

		while (parser.hasMoreTokens())
		{
			String line = parser.nextToken();

			if (!line.equals(""))
			{
				buf.append(line);
				buf.append("\n");
			}
		}

		return buf.toString();
	}

	/**
	 * Each line of the value is trimmed, escaped and indented; empty lines vanish because the
	 * tokenizer skips adjacent delimiters. The field name itself is written without escaping.
	 */
	private void appendField(StringBuffer report, String field, String value)
	{
		if (value == null)
			return;

		if (value.trim().equals(""))
			return;

		report.append("    <");
		report.append(field);
		report.append(">\n");

		StringTokenizer parser = new StringTokenizer(value, "\n");

		while (parser.hasMoreTokens())
		{
			String line = parser.nextToken().trim();

			report.append("        ");
			report.append(escape(line));
			report.append("\n");
		}

		report.append("    </");
		report.append(field);
		report.append(">\n");
	}

	/**
	 * Only &, < and > are replaced; quotes are left as they are, which suffices for element text.
	 */
	private static String escape(String text)
	{
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if (c == '&')
				buf.append("&amp;");
			else if (c == '<')
				buf.append("&lt;");
			else if (c == '>')
				buf.append("&gt;");
			else
				buf.append(c);
		}

		return buf.toString();
	}

	/**
	 * Sends the report with an HTTP PUT and reads the first response line as the serial shown to
	 * the user. A non-2xx code or an I/O error is only logged. The e-mail is still saved, the
	 * confirmation is still shown (with a null serial when nothing was read), and the dialog
	 * closes.
	 */
	void sendBtn_actionPerformed(ActionEvent e)
	{
		String report = generateReport();
		String serial = null;
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)target.openConnection();

			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.connect();

			OutputStream ostr = connection.getOutputStream();
			OutputStreamWriter out = new OutputStreamWriter(ostr);
			BufferedWriter write = new BufferedWriter(out);

			write.write(report);
			write.close();

			int response = connection.getResponseCode();

			if ((response < 200) || (response >= 300))
			{
				Debug.error(this, "send", "Unable to send ExTRA report to " + target + "\n    " +
					response + " " + connection.getResponseMessage());
			}

			InputStream istr = connection.getInputStream();
			InputStreamReader in = new InputStreamReader(istr);
			BufferedReader read = new BufferedReader(in);

			serial = read.readLine();
			read.close();
		}
		catch (IOException ex)
		{
			Debug.error(this, "send", "Unable to send ExTRA report to " + target + "\n     " + ex);
		}
		finally
		{
			// Disconnecting in finally releases the connection on both success and failure.
			if (connection != null)
				connection.disconnect();
		}

		setEMail(email.getText());

		JOptionPane.showMessageDialog(getParent(), i18n.getString("ExTRA.reportSent", serial), i18n.getString("ExTRA.sentTitle"),
			JOptionPane.INFORMATION_MESSAGE);

		deactivate(this);
	}

	void abortBtn_actionPerformed(ActionEvent e)
	{
		deactivate(this);
	}

	/**
	 * The preview gets the same report text that send would use and opens over this frame at its
	 * current bounds.
	 */
	void previewBtn_actionPerformed(ActionEvent e)
	{
		String report = generateReport();
		PreviewExTRA preview = new PreviewExTRA(this, i18n.getString("ExTRA.reportTitle"), i18n.getString("ExTRA.ok"), report);

		preview.setResizable(true);
		preview.setBounds(getBounds());
		preview.show();
	}
}
