import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * Runs Setup in its own JVM, as a user does, since it ends with System.exit.
 */
public class SetupTest {

	static String[] run(String... args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "Setup";
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			out.write(chunk, 0, n);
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
		assertTrue(key[1], key[1].matches("(?s).*Key: -?\\d+.*"));
		assertEquals(key[1], run("-K")[1]);
	}
}
