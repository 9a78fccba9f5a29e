/*
 * Checks the Setup command line from outside by running each case in a child JVM through java(),
 * which reuses this JVM's java binary and library path with a chosen classpath and returns the
 * exit code and merged output. usageAndKey covers the usage text, exit codes and key printing.
 * installThenUninstall gives Setup a registry of its own in a temporary folder, then installs
 * twice and uninstalls. After installing and again after uninstalling, it starts this class's main
 * in a new JVM and counts each plug-in name in what that prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.media.PackageManager;
import javax.media.PlugInManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Setup in its own JVM, as a user does, since it ends with System.exit.
 */
public class SetupTest {

	static String[] run(String... args) throws Exception {
		return java(System.getProperty("java.class.path"), "Setup", args);
	}

	static String[] java(String classPath, String main, String... args) throws Exception {
		// Five fixed words come before the arguments, so the arguments are copied in from index 5.
		String[] command = new String[5 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-Djava.library.path=" + System.getProperty("java.library.path");
		command[2] = "-cp";
		command[3] = classPath;
		command[4] = main;
		System.arraycopy(args, 0, command, 5, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			out.write(chunk, 0, n);
		// The output is read to its end before waitFor, and the exit code goes first as a string.
		return new String[] { String.valueOf(process.waitFor()), out.toString() };
	}

	@Test
	public void usageAndKey() throws Exception {
		String[] none = run();
		assertEquals("0", none[0]);
		assertTrue(none[1].contains("Usage: Setup"));
		assertEquals(none[1], run("-h")[1]);
		String[] unknown = run("-x");
		assertEquals("255", unknown[0]);
		assertTrue(unknown[1].contains("Usage: Setup"));
		String[] key = run("-k");
		assertEquals("0", key[0]);
		// (?s) lets .* run across line breaks, and the key may be negative.
		assertTrue(key[1], key[1].matches("(?s).*Key: -?\\d+.*"));
		assertEquals(key[1], run("-K")[1]);
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Prints the registry as a new JVM sees it: the codec and multiplexer lists, then the prefix
	 * list.
	 */
	public static void main(String[] args) {
		System.out.println("plug-ins " + PlugInManager.getPlugInList(null, null, PlugInManager.CODEC) + " "
				+ PlugInManager.getPlugInList(null, null, PlugInManager.MULTIPLEXER));
		System.out.println("prefixes " + PackageManager.getProtocolPrefixList());
		System.exit(0);
	}

	static int count(String text, String name) {
		// Splitting with limit -1 keeps empty trailing pieces, so the piece count is the number of
		// matches plus one; the delimiters around the name stop it matching inside a longer name.
		// For "plug-ins [x.A, x.B] [x.C]" and "x.B" the only match is " x.B]", which gives 2
		// pieces and a count of 1.
		return text.split("[ ,\\[]" + name.replace(".", "\\.") + "[,\\]]", -1).length - 1;
	}

	@Test
	public void installThenUninstall() throws Exception {
		File registry = temp.newFolder();
		assertTrue(new File(registry, "jmf.properties").createNewFile());
		// JMF reads and commits the registry beside the first classpath entry; the stand-ins come
		// before the JMF jar, as in the README's commands.
		String classPath = registry + File.pathSeparator + new File("target/stub-classes").getAbsolutePath()
				+ File.pathSeparator + System.getProperty("java.class.path");
		String[] pack = { "com.garmerel.media.codec.video.NativeDecoder", "com.garmerel.media.codec.video.NativeEncoder",
				"com.garmerel.media.multiplexer.RTPSyncBufferMux" };
		String[] jmfs = { "com.sun.media.codec.video.vh263.NativeDecoder", "com.ibm.media.codec.video.h263.NativeEncoder",
				"com.ibm.media.codec.video.h263.JavaDecoder", "com.sun.media.codec.video.mpeg.DePacketizer",
				"com.sun.media.codec.video.mpeg.Packetizer", "com.ibm.media.codec.video.mpeg.MpegVideo",
				"com.sun.media.multiplexer.RTPSyncBufferMux" };

		String[] install = java(classPath, "Setup", "-i");
		assertEquals(install[1], "0", install[0]);
		assertTrue(install[1], install[1].contains("Install: success"));
		// A second install must succeed too; the counts of exactly 1 below show it added no
		// duplicates.
		assertEquals("0", java(classPath, "Setup", "-i")[0]);
		String installed = java(classPath, "SetupTest")[1];
		for (String name : pack)
			assertEquals(name, 1, count(installed, name));
		for (String name : jmfs)
			assertEquals(name, 0, count(installed, name));
		// The pack's prefix must come first in the protocol prefix list.
		assertTrue(installed, installed.contains("prefixes [com.garmerel, "));

		String[] uninstall = java(classPath, "Setup", "-u");
		assertEquals(uninstall[1], "0", uninstall[0]);
		assertTrue(uninstall[1], uninstall[1].contains("Uninstall: success"));
		String uninstalled = java(classPath, "SetupTest")[1];
		for (String name : pack)
			assertEquals(name, 0, count(uninstalled, name));
		for (String name : jmfs)
			assertEquals(name, 1, count(uninstalled, name));
		assertFalse(uninstalled, uninstalled.contains("com.garmerel"));
	}
}
