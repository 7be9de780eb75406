/*
 * Starts a Java application described by a JNLP document stored as a class resource, inside a
 * fresh JVM. The constructor reads that document and walks its element tree. The walk collects the
 * VM arguments, main class, application arguments and jar and native-library hrefs that apply to
 * the running JRE and operating system. createFileset then copies those resources and the
 * recording into a new temporary folder and builds the classpath, and execute starts the child JVM
 * in that folder. Two daemon threads copy the child's output and error streams to this process
 * until both end.
 */
package com.dormelio.playmaker;

import com.dormelio.playmaker.jnlp.JNLPData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.JOptionPane;

import org.jdom.Element;

public class Bootstrap {

    private static final String JAVA_EXE = "javaw";
    private static final String JAVA_EXE2 = "java";
    public static final String JNLP_PATH = "jnlp/jnlp";
    public static final String VCR_PATH = "vcr.vcr";

    private JNLPData jnlp = null;
    private String osVersion;
    private String jre;
    private String version;
    private int majorVersion = 0;
    private int minorVersion = 0;
    private String vmArgs = "";
    /**
     * Filled by processAppDesc with the trimmed text of each argument child, in document order,
     * and read by execute.
     */
    private String appArgs[] = null;
    private String mainEntry = "";
    /**
     * Hash sets, so a repeated href is extracted once and classpath order follows set iteration
     * rather than document order.
     */
    private HashSet jarSet = new HashSet();
    private HashSet nativeLibSet = new HashSet();
    private File tempFolder;
    /**
     * Set by createFileset and read by execute, so createFileset must run first.
     */
    private String classPath = null;

    public Bootstrap() {
	try {
	    // The resource path is absolute, so it is looked up from the classpath root rather than
	    // this class's package.
	    this.jnlp = new JNLPData(
		    (bootstrapClass == null ? (bootstrapClass = loadClass("com.dormelio.playmaker.Bootstrap"))
			    : bootstrapClass).getResourceAsStream("/" + JNLP_PATH));
	} catch (Exception ex) {
	    // Without the JNLP document nothing can be launched, so the user is told and the process
	    // exits with status 1.
	    JOptionPane.showMessageDialog( null,
		    "Cannot get embedded JNLP file: " + JNLP_PATH + "\n" + ex.getMessage(),
		    "Cannot Play Recording", JOptionPane.ERROR_MESSAGE);
	    System.exit(1);
	}

	osVersion = System.getProperty("os.name", "unknown");
	jre = System.getProperty("java.home", "unknown");
	version = System.getProperty("java.version", "unknown");
	String tempPath = System.getProperty("java.io.tmpdir");
	if ((tempPath == null) || (tempPath.length() == 0)) {
	    throw new RuntimeException("Cannot determine the temporary folder.");
	}
	// The folder name is the launch time in hexadecimal milliseconds, and a launch stops if that
	// folder cannot be newly created. deleteOnExit removes paths in reverse order of registration, so
	// the extracted files registered later go first and the folder is empty when its own turn
	// comes.
	tempFolder = new File(tempPath, Long.toHexString(System.currentTimeMillis()));
	if (!tempFolder.mkdir()) {
	    throw new RuntimeException("Cannot create the temporary folder.");
	}
	tempFolder.deleteOnExit();

	// For example, java.version "1.5.0_06" gives major 1 and minor 5, and "17" gives 17 and 0.
	String versionParts[] = version.split("\\.");
	majorVersion = Integer.parseInt(versionParts[0]);
	minorVersion = (versionParts.length > 1) ? Integer.parseInt(versionParts[1]) : 0;

	// The walk fills vmArgs, mainEntry, appArgs, jarSet and nativeLibSet, which createFileset and
	// execute then consume.
	processElement(jnlp.getRoot());

	try {
	    createFileset();
	    execute();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Dispatches on the element name. Handlers for j2se and resources decide whether to descend,
     * so jar and nativelib entries under a rejected element are never collected. Elements with
     * other names are just recursed into.
     */
    private void processElement(Element element) {
	if (element.getName().equals("j2se")) {
	    processJ2se(element);
	} else if (element.getName().equals("resources")) {
	    processResources(element);
	} else if (element.getName().equals("jnlp")) {
	    processJNLPElement(element);
	} else if (element.getName().equals("information")) {
	    processInformation(element);
	} else if (element.getName().equals("application-desc")) {
	    processAppDesc(element);
	} else if (element.getName().equals("jar")) {
	    processJar(element);
	} else if (element.getName().equals("nativelib")) {
	    processNativeLib(element);
	} else {
	    processChildren(element);
	}
    }

    private void processChildren(Element element) {
	Iterator iter = element.getChildren().iterator();
	while (iter.hasNext()) {
	    Element child = (Element) iter.next();
	    processElement(child);
	}
    }

    /**
     * With a "+" the entry matches any equal-or-newer major.minor. For example, "1.4+" gives major
     * 1 and minor 4, and a running 1.5 matches because 5 >= 4. Without "+", only a third part
     * containing "*" matches, and then the major and minor must be equal: "1.5.*" matches any
     * 1.5.x. A later matching j2se element overwrites vmArgs.
     */
    private void processJ2se(Element element) {
	String version = element.getAttributeValue("version");
	String args = element.getAttributeValue("java-vm-args");

	String split[] = version.split("\\.");
	if (split.length == 1) {
	    // A version such as "9+" is read as "9.0+".
	    split = version.endsWith("+") ? new String[] { version.substring(0, version.length() - 1), "0+" }
		    : new String[] { version, "0" };
	}
	int major = Integer.parseInt(split[0]);
	int plus = split[1].indexOf('+');
	if (plus >= 0) {
	    split[1] = split[1].substring(0, plus);
	}
	int minor = Integer.parseInt(split[1]);

	if (plus >= 0) {
	    if (((majorVersion == major) && (minorVersion >= minor)) || (majorVersion > major)) {
		vmArgs = args;
		processChildren(element);
	    }
	} else {
	    if ((split.length >= 3) && (split[2].indexOf("*") >= 0)) {
		if ((majorVersion == major) && (minorVersion == minor)) {
		    vmArgs = args;
		    processChildren(element);
		}
	    }
	}
    }

    /**
     * Splits the os attribute on spaces and drops backslashes. After the first backslash every
     * later space stays part of the name. For example, "Mac Windows" gives {Mac, Windows}.
     * Children are processed if os.name starts with any name, so "Windows XP" matches "Windows". A
     * missing or empty attribute means no restriction.
     */
    private void processResources(Element element) {
	HashSet osNames = new HashSet();
	String os = element.getAttributeValue("os");
	StringBuffer osName = new StringBuffer();
	if (os != null) {
	    boolean sawEscape = false;
	    for (int i = 0; i < os.length(); i++) {
		if (os.charAt(i) == '\\') {
		    sawEscape = true;
		} else if ((!sawEscape) && (os.charAt(i) == ' ')) {
		    osNames.add(osName.toString());
		    osName = new StringBuffer();
		} else {
		    osName.append(os.charAt(i));
		}
	    }
	}
	// The last name has no trailing space, so it is added after the loop.
	if (osName.length() > 0) {
	    osNames.add(osName.toString());
	}
	if (osNames.size() > 0) {
	    Iterator iter = osNames.iterator();
	    while (iter.hasNext()) {
		if (osVersion.startsWith((String) iter.next())) {
		    processChildren(element);
		    break;
		}
	    }
	} else {
	    processChildren(element);
	}
    }

    private void processJNLPElement(Element element) {
	String spec = element.getAttributeValue("spec");

	String codebase = element.getAttributeValue("codebase");

	processChildren(element);
    }

    /**
     * Children of information are never walked, so jars placed inside it are not collected.
     */
    private void processInformation(Element element) {
    }

    private void processAppDesc(Element element) {
	mainEntry = element.getAttributeValue("main-class");
	// A missing main-class leaves an empty string, which execute still passes as the class
	// argument.
	if ((mainEntry == null) || (mainEntry.length() == 0)) {
	    mainEntry = "";
	}
	List argsList = element.getChildren("argument");
	if (argsList != null) {
	    appArgs = new String[argsList.size()];
	    Iterator iter = argsList.iterator();
	    for (int i = 0; iter.hasNext(); i++) {
		appArgs[i] = ((Element) iter.next()).getTextTrim();
	    }
	} else {
	    appArgs = new String[0];
	}
    }

    private void processJar(Element element) {
	jarSet.add(element.getAttributeValue("href"));
    }

    private void processNativeLib(Element element) {
	nativeLibSet.add(element.getAttributeValue("href"));
    }

    /**
     * Builds the command as java executable, -classpath, the VM arguments split on single spaces,
     * the main class, and then the application arguments. javaw under java.home/bin is tried
     * first, and java is used if it does not exist.
     */
    private void execute() {
	ArrayList argList = new ArrayList();
	File javaExe = new File(jre + File.separator + "bin" + File.separator + JAVA_EXE);
	if (!javaExe.exists())
	    javaExe = new File(jre + File.separator + "bin" + File.separator + JAVA_EXE2);
	argList.add(javaExe.getPath());

	argList.add("-classpath");
	argList.add(classPath.toString());

	if ((vmArgs != null) && (vmArgs.length() > 0)) {
	    String vmSplit[] = vmArgs.split(" ");
	    for (int i = 0; i < vmSplit.length; i++) {
		argList.add(vmSplit[i]);
	    }
	}

	argList.add(mainEntry);

	for (int i = 0; i < appArgs.length; i++) {
	    // the argument following -play is replaced by the extracted recording
	    if (appArgs[i].toLowerCase().equals("-play")) {
		// appArgs[i++] adds "-play" itself, and the loop's own increment then skips the original
		// next argument. For example, {"-play", "x.vcr", "-fast"} becomes "-play",
		// "<temp>/vcr.vcr", "-fast".
		argList.add(appArgs[i++]);
		argList.add(new File(tempFolder, VCR_PATH).getPath());
	    } else {
		argList.add(appArgs[i]);
	    }
	}

	String commandArgs[] = new String[argList.size()];
	for (int i = 0; i < argList.size(); i++) {
	    commandArgs[i] = (String) argList.get(i);
	}

	Process app = null;
	try {
	    // A null environment inherits this process's environment. The temporary folder is the
	    // working directory, so relative paths and extracted native libraries resolve there.
	    app = Runtime.getRuntime().exec(commandArgs, null, tempFolder);
	} catch (IOException ex) {
	    ex.printStackTrace();
	}

	if (app != null) {
	    // Both pipes are drained at the same time so the child never blocks on a full buffer. The
	    // joins wait until the child closes both streams.
	    MoveOutputStreams err = new MoveOutputStreams(app.getErrorStream(), System.err);
	    MoveOutputStreams in = new MoveOutputStreams(app.getInputStream(), System.out);
	    err.start();
	    in.start();
	    try {
		err.join();
	    } catch (InterruptedException ex) {
	    }
	    try {
		in.join();
	    } catch (InterruptedException ex) {
	    }
	}
    }

    /**
     * Jars are copied and joined into the classpath. Native-library jars are unpacked into the
     * same folder. The recording is copied last and is not put on the classpath.
     */
    private void createFileset() throws IOException {
	StringBuffer classes = new StringBuffer();
	Iterator iter = jarSet.iterator();
	while (iter.hasNext()) {
	    String jarName = (String) iter.next();
	    moveResource(jarName, classes);
	}
	iter = nativeLibSet.iterator();
	while (iter.hasNext()) {
	    String nativeName = (String) iter.next();
	    moveNativeResource(nativeName, null);
	}
	classPath = classes.toString();

	moveResource(VCR_PATH, null);
    }

    /**
     * Copies the named resource under the same name into the temporary folder. If a classpath
     * buffer is given, the copy's path is appended with the platform separator. For example, a.jar
     * and b.jar on Unix give "/tmp/x/a.jar:/tmp/x/b.jar".
     */
    private void moveResource(String name, StringBuffer classPath) throws IOException {
	URL resourceURL = (bootstrapClass == null ? (bootstrapClass = loadClass("com.dormelio.playmaker.Bootstrap"))
		: bootstrapClass).getResource("/" + name);
	InputStream istr = new BufferedInputStream(resourceURL.openStream());
	File outputFile = new File(tempFolder, name);
	// Registered before writing so the file is queued for deletion ahead of the folder registered
	// earlier.
	outputFile.deleteOnExit();
	OutputStream ostr = new BufferedOutputStream(new FileOutputStream(outputFile));
	int read = 0;
	byte buffer[] = new byte[100000];
	// read returns -1 only at end of stream; a zero count writes nothing and loops again.
	while (read >= 0) {
	    read = istr.read(buffer);
	    if (read > 0) {
		ostr.write(buffer, 0, read);
	    }
	}
	istr.close();
	ostr.close();

	if (classPath != null) {
	    if (classPath.length() > 0) {
		classPath.append(File.pathSeparator);
	    }
	    classPath.append(outputFile.getPath());
	}
    }

    /**
     * Unpacks only top-level entries of the embedded jar into the temporary folder. Names
     * containing "/", such as "lib/x.dll", are skipped. Any failure while writing an entry is
     * rethrown as an IOException naming that entry.
     */
    private void moveNativeResource(String name, StringBuffer classPath) throws IOException {
	URL resourceURL = (bootstrapClass == null ? (bootstrapClass = loadClass("com.dormelio.playmaker.Bootstrap"))
		: bootstrapClass).getResource("/" + name);
	InputStream istr = new BufferedInputStream(resourceURL.openStream());
	JarInputStream jarIstr = new JarInputStream(istr);
	while (true) {
	    JarEntry entry = jarIstr.getNextJarEntry();
	    if (entry == null) {
		break;
	    }
	    if (entry.getName().indexOf("/") >= 0) {
		continue;
	    }
	    try {
		File outputFile = new File(tempFolder, entry.getName());
		outputFile.deleteOnExit();
		OutputStream ostr = new BufferedOutputStream(new FileOutputStream(outputFile));
		int read = 0;
		byte buffer[] = new byte[100000];
		while (read >= 0) {
		    // On a JarInputStream, -1 marks the end of the current entry, so the loop copies one
		    // entry and getNextJarEntry moves on.
		    read = jarIstr.read(buffer);
		    if (read > 0) {
			ostr.write(buffer, 0, read);
		    }
		}
		ostr.close();

		if (classPath != null) {
		    if (classPath.length() > 0) {
			classPath.append(File.pathSeparator);
		    }
		    classPath.append(outputFile.getPath());
		}
	    } catch (Exception ex) {
		throw (IOException) new IOException("Cannot extract native library entry: " + entry.getName())
			.initCause(ex);
	    }
	}
	jarIstr.close();
    }

    public static void main(String[] args) {
	new Bootstrap();
    }

    /**
     * Cached lazily by the first caller of loadClass and shared by the constructor and both copy
     * methods.
     */
    static Class bootstrapClass;

    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // The checked ClassNotFoundException becomes an unchecked error with the original
	    // exception as its cause.
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }

    /**
     * Copies one child stream to a local print stream. As a daemon thread it does not keep this
     * JVM alive on its own.
     */
    class MoveOutputStreams extends Thread {

	private InputStream istr;
	private PrintStream pipe;

	public MoveOutputStreams(InputStream istr, PrintStream pipe) {
	    this.istr = istr;
	    this.pipe = pipe;
	    setDaemon(true);
	    setPriority(java.lang.Thread.NORM_PRIORITY);
	}

	public void run() {
	    int read = 0;
	    byte buffer[] = new byte[1000];
	    // Each chunk of up to 1000 bytes is turned into text with the platform default charset. An
	    // IOException is printed and ends the loop like end of stream.
	    while (read >= 0) {
		try {
		    read = istr.read(buffer);
		    if (read > 0) {
			pipe.print(new String(buffer, 0, read));
		    }
		} catch (IOException ex) {
		    ex.printStackTrace();
		    read = -1;
		}
	    }
	}
    }
}
