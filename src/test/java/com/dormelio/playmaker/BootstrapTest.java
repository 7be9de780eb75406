/*
 * Builds a launch jar holding a JNLP description, a recording and an application jar, then runs
 * Bootstrap in a separate JVM and checks what the launched program prints. The Echo class is
 * copied into an in-memory jar, which is stored under the name listed by the only j2se block that
 * matches a Java 9 or later runtime. The child JVM's class path has the launch jar plus the
 * locations of Bootstrap, JDOM and Xerces, but not Echo. Echo's output shows that the matching
 * block was chosen, that its java-vm-args reached the JVM, and that the recording was handed over
 * as a file path after the JNLP arguments.
 */
package com.dormelio.playmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the launcher on a jar laid out as the host made them: jnlp/jnlp, vcr.vcr and the program's
 * jars at its root.
 */
public class BootstrapTest {

    /**
     * A fresh folder for each test holds the launch jar and the child JVM's java.io.tmpdir.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The launched program: prints its arguments and the recording it was handed. */
    public static class Echo {
	/**
	 * Treats the last argument as a file path, so with no arguments args[args.length - 1] throws;
	 * the test expects the launcher to append the recording's path there.
	 */
	public static void main(String[] args) throws Exception {
	    StringBuilder out = new StringBuilder("args:");
	    for (int i = 0; i < args.length; i++) {
		out.append(' ').append(args[i]);
	    }
	    // Prints "null" when launch.flag is unset, which is how lost java-vm-args would show in
	    // the output.
	    out.append("\nvm:").append(System.getProperty("launch.flag"));
	    out.append("\nvcr:").append(new String(Files.readAllBytes(new File(args[args.length - 1]).toPath()),
		    StandardCharsets.UTF_8));
	    System.out.println(out);
	}
    }

    @Test
    public void launchesTheRecordingWithTheFilteredJars() throws Exception {
	// Resource name of the compiled nested class, with dots turned into slashes, used both as the
	// jar entry name and to read its bytes from the test class path.
	String echo = Echo.class.getName().replace('.', '/') + ".class";
	ByteArrayOutputStream appJar = new ByteArrayOutputStream();
	// The try block closes the stream, which finishes the jar before appJar.toByteArray() is read
	// for the launch jar.
	try (JarOutputStream jar = new JarOutputStream(appJar)) {
	    jar.putNextEntry(new JarEntry(echo));
	    try (InputStream in = Echo.class.getResourceAsStream("/" + echo)) {
		jar.write(in.readAllBytes());
	    }
	}
	// Jars behind a filter that doesn't match are not in the launch jar: extracting one would fail.
	String jnlp = "<?xml version=\"1.0\"?>\n<!DOCTYPE jnlp SYSTEM \"jnlp.dtd\">\n"
		+ "<jnlp spec=\"1.0+\"><information/><resources>"
		+ "<j2se version=\"1.3.1*\"><resources><jar href=\"old.jar\"/></resources></j2se>"
		+ "<j2se version=\"99.0+\"><resources><jar href=\"future.jar\"/></resources></j2se>"
		+ "<j2se version=\"1.4+\" java-vm-args=\"-Dlaunch.flag=on\"><resources><jar href=\"app.jar\"/></resources></j2se>"
		+ "</resources>"
		+ "<resources os=\"Windows Mac\\ OS\\ X\"><nativelib href=\"native.jar\"/></resources>"
		+ "<application-desc main-class=\"" + Echo.class.getName() + "\">"
		+ "<argument>-session</argument><argument>Player</argument>"
		+ "<argument>-PLAY</argument><argument>http://host/session.vcr</argument>"
		+ "</application-desc></jnlp>";
	File launch = tmp.newFile("launch.jar");
	try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(launch))) {
	    // Only app.jar is packed; old.jar, future.jar and native.jar sit behind j2se or os filters
	    // that don't match here.
	    put(jar, Bootstrap.JNLP_PATH, jnlp.getBytes(StandardCharsets.UTF_8));
	    put(jar, Bootstrap.VCR_PATH, "recorded".getBytes(StandardCharsets.UTF_8));
	    put(jar, "app.jar", appJar.toByteArray());
	}

	// The launcher runs with the launch jar and its own classes, but not the Echo class.
	Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
		"-Djava.io.tmpdir=" + tmp.newFolder("t").getPath(),
		"-cp", launch.getPath() + File.pathSeparator + where(Bootstrap.class) + File.pathSeparator
			+ where(org.jdom.Element.class) + File.pathSeparator + where(org.apache.xerces.parsers.SAXParser.class),
		Bootstrap.class.getName()).redirectErrorStream(true).start();
	// False means the child JVM was still running after 60 seconds.
	assertTrue(p.waitFor(60, TimeUnit.SECONDS));
	// Standard error was merged into this stream, so a launcher stack trace ends up in the
	// assertion message.
	String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

	// (?s) lets .* span lines; \S+ directly before vcr\.vcr requires the last argument to be one
	// non-blank path ending in vcr.vcr, followed by Echo's newline.
	assertTrue(out, out.matches("(?s).*args: -session Player -PLAY \\S+" + "vcr\\.vcr\n.*"));
	assertTrue(out, out.contains("vm:on\n"));
	assertTrue(out, out.contains("vcr:recorded"));
	assertEquals(0, p.exitValue());
    }

    /**
     * Turns a class's code source URL into a file path, either a jar or a classes directory, for
     * the child's class path.
     */
    private static String where(Class cls) throws Exception {
	return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Writes one complete entry; closeEntry ends it before the next putNextEntry.
     */
    private static void put(JarOutputStream jar, String name, byte[] data) throws Exception {
	jar.putNextEntry(new JarEntry(name));
	jar.write(data);
	jar.closeEntry();
    }
}
