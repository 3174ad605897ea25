package com.belmedex.millipede.cnc.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import stubs.polyscope.PolyScope;
import stubs.robot2cnc.Robot2CNCBox;

/**
 * Starts the Robot2CNC stand-in with the shipped settings and the packaged bundle in the
 * PolyScope stand-in, whose installation points at 127.0.0.1.
 */
public abstract class HostTest {
	/**
	 * Tests set properties here after the box has started, such as the edition, and expect the
	 * box's later answers to follow them.
	 */
	protected Properties settings = new Properties();
	protected Robot2CNCBox box;
	protected PolyScope host;

	@Before
	public void start() throws Exception {
		// The path is relative, so the tests must run from the folder that holds stubs/.
		try (InputStream in = new FileInputStream("stubs/robot2cnc.properties")) {
			settings.load(in);
		}
		box = new Robot2CNCBox(settings);
		restart(5);
	}

	/** Starts the host anew with an installation saved as these "key=value" lines. */
	protected void restart(int majorVersion, String... savedSettings) throws Exception {
		// The running host is quit first, so only one host's bundle runs at a time.
		if (host != null) {
			host.command("quit");
		}
		Properties model = new Properties();
		// The address line comes first, so a saved robot2CNCIP line replaces it, because
		// Properties keeps the last value of a key. With no saved lines, only the address is set.
		model.load(new StringReader("robot2CNCIP=127.0.0.1/24\n" + String.join("\n", savedSettings)));
		// The bundle jar comes from the "bundle" system property. Without it, new File(null)
		// throws a NullPointerException.
		host = new PolyScope(new File(System.getProperty("bundle")), model, majorVersion);
	}

	@After
	public void stop() throws Exception {
		box.close();
		host.command("quit");
	}

	/** Runs the commands and returns what the last one printed. */
	protected String run(String... commands) throws Exception {
		// With no commands, this returns "".
		String out = "";
		for (String command : commands) {
			out = host.command(command);
		}
		return out;
	}

	/** Waits up to 10 s for the open screen to show every one of the lines. */
	protected String await(String... lines) throws Exception {
		String screen = "";
		// 100 tries with 100 ms sleeps gives about 10 s, plus the time the show commands take.
		for (int i = 0; i < 100; i++) {
			screen = host.command("show");
			boolean all = true;
			for (String line : lines) {
				// All lines must appear on the same screen read; a line seen on an earlier try
				// does not count.
				all &= screen.contains(line);
			}
			if (all) {
				return screen;
			}
			Thread.sleep(100);
		}
		fail("not shown: " + String.join(" / ", lines) + "\n" + screen);
		// This is never reached, because fail throws; the return only satisfies the compiler.
		return screen;
	}

	protected static void assertShows(String screen, String... lines) {
		for (String line : lines) {
			assertTrue("not shown: " + line + "\n" + screen, screen.contains(line));
		}
	}

	/** Calls a public method of the installation contribution that no screen reaches. */
	protected Object callInstallation(String name, String argument) throws Exception {
		Object installation = host.getInstallationNode(Object.class);
		// getMethod finds only public methods, including inherited ones, that take exactly one
		// String.
		Method method = installation.getClass().getMethod(name, String.class);
		return method.invoke(installation, argument);
	}
}
