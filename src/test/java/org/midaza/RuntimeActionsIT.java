package org.midaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The RuntimeActions jobs, run by example.RuntimeProbe from the built jar through the runtime
 * service; the probe logs what it gets and these tests read it from the output.
 */
public class RuntimeActionsIT {

	/**
	 * The "type=" forms are --start arguments; the bare class names below are how the types appear
	 * in the status lines.
	 */
	private static final String PROBE = "type=org.midaza.example.RuntimeProbe";
	private static final String COMPONENT = "type=org.midaza.example.ProbeComponent";
	private static final String PROBE_TYPE = "org.midaza.example.RuntimeProbe";
	private static final String TYPE = "org.midaza.example.ProbeComponent";

	@Test
	public void contextsStatusEventsErrorsAndLogWindow() throws Exception {
		JarRunner runner = new JarRunner();
		// c1 holds the probe running the "control" job; c2 holds p2 and bad, and fail=true makes
		// bad's start throw, so bad ends Failed while c2 still runs.
		runner.start("--path", JarRunner.testClasses(), "--context", "name=c1", "--start", PROBE,
				"name=probe", "job=control", "--context", "name=c2", "--start", COMPONENT, "name=p2",
				"--start", COMPONENT, "name=bad", "fail=true");
		// the probe ends the program with stopRuntime
		assertEquals(0, runner.waitFor());
		String out = runner.out();
		has(out, "probe starting probe," + PROBE_TYPE + ",c1,Starting in c1,Starting",
				// a --start component that is RuntimeEvents gets the events (with the state then)
				"probe event contextStarting c1 Starting", "probe event componentRunning p2 c2 Running",
				"probe event componentFailed bad c2 Failed", "probe event contextRunning c2 Running",
				"probe event startupComplete",
				// the status calls; bad failed, the rest runs
				"probe contexts runtimeContext,Running,consoleContext,Running,root,Running,c1,Running,c2,Running",
				"probe components runtime,org.midaza.lib.RuntimeService,runtimeContext,Running,"
						+ "console,org.midaza.lib.ConsoleService,consoleContext,Running,probe," + PROBE_TYPE
						+ ",c1,Running,p2," + TYPE + ",c2,Running,bad," + TYPE + ",c2,Failed",
				"probe context c2 c2,Running", "probe component bad bad," + TYPE + ",c2,Failed",
				"probe list c2 p2," + TYPE + ",c2,Running,bad," + TYPE + ",c2,Failed",
				"probe context of p2 c2,Running",
				"probe error info midaZa: unexpected exception java.lang.IllegalStateException: probe failure",
				// an added listener gets the events of stopContext and startContext until removed
				"listener event listenerAdded actions", "probe add true false",
				"listener event contextStopping c2 Stopping", "listener event componentStopped p2 c2 Stopped",
				"listener event contextStopped c2 Stopped", "listener event componentStarting p2 c2 Starting",
				"listener event componentFailed bad c2 Failed", "listener event contextRunning c2 Running",
				"listener event listenerRemoved", "probe remove true false",
				"probe unknown 848 Unknown context 'nosuch'",
				"probe event componentError probe c1 Error",
				"probe after error probe," + PROBE_TYPE + ",c1,Error / midaZa: unexpected exception "
						+ "java.lang.IllegalStateException: probe trouble",
				"probe stopping probe," + PROBE_TYPE + ",c1,Error", "probe event runtimeExit");
		// The listener is removed before the probe's own error, so it must not see componentError.
		assertFalse(out.contains("listener event componentError"));
		// the log window: the slice of what was logged, the start moved and told to the listener
		assertTrue(out, Pattern.compile("probe window <[-\\d]+ [:.\\d]+ probe window marker\\R>").matcher(out).find());
		// The back-reference makes all three numbers equal: the moved log start, the length it is
		// "of", and what the listener was told.
		assertTrue(out, Pattern.compile("probe log start (\\d+) of \\1, listener saw \\1/true, before start <>")
				.matcher(out).find());
	}

	@Test
	public void propertiesAndLogSettings() throws Exception {
		JarRunner runner = new JarRunner();
		runner.start("--path", JarRunner.testClasses(), "--start", PROBE, "name=probe", "job=props", "own=mine");
		assertEquals(0, runner.waitFor());
		String out = runner.out();
		// component scope first, then the root; set goes to the root; unknown component names
		has(out, "probe get mine,null,.", "probe set ,,Unknown component name,Unknown component name",
				"probe scopes mine,theirs,v", "probe save .",
				"probe level Unknown log level 'loud' (info/verbose/debug/trace), still info",
				"probe log settings .", "probe stopping probe," + PROBE_TYPE + ",context,Stopping");
		String log = runner.file("midaza.log");
		assertTrue(log, log.contains("probe debug shown"));
		assertFalse(log.contains("probe debug hidden"));
		assertFalse(log.contains("probe log settings"));
		// After the log settings change, the probe's line lands only in logs/other.log, which has
		// its own line format.
		assertTrue(runner.file("logs/other.log").startsWith("PX 2"));
		assertTrue(runner.file("logs/other.log").contains(" probe log settings ."));
		// the dumps are written in the log folder
		File threads = new File(find(out, "probe thread dump (\\S+)"));
		File heap = new File(find(out, "probe heap dump (\\S+)"));
		// Canonical files are compared because the printed dump path may be relative or spelled
		// differently from runner.dir.
		assertEquals(new File(runner.dir, "logs").getCanonicalFile(), threads.getCanonicalFile().getParentFile());
		assertEquals(threads.getParentFile(), heap.getParentFile());
		assertTrue(runner.file("logs/" + threads.getName()).contains("org.midaza.example.RuntimeProbe.props"));
		assertTrue(heap.length() > 0);
		// The heap dump is only checked for being non-empty and is then removed.
		heap.delete();
		assertTrue(runner.file("midaza.config").contains("saved=yes"));
		// The second run in the same folder reads midaza.config, so saved=yes must have outlived
		// the first run.
		assertEquals(0, runner.run("\n", "--path", JarRunner.testClasses(), "--start", COMPONENT, "show=saved"));
		assertTrue(runner.out().contains("probe property saved=yes"));
	}

	@Test
	public void actionsAboutInfoAndRelaunch() throws Exception {
		JarRunner runner = new JarRunner();
		// a package naming a module that isn't there is a launch error
		LauncherIT.write(new File(runner.dir, "extra-1.0.jmpkg"),
				".name=extra\n.version=1.0\n.copyright=none\n.modules=missing-1.0.jar\n");
		runner.start("--path", JarRunner.testClasses(), "--start", PROBE, "job=actions");
		// the delayed action relaunches the runtime: the probe starts again and Enter then stops it
		runner.await("probe relaunched");
		// Waits up to 200 × 50 ms = 10 s for "press enter" twice: split with limit -1 gives
		// occurrences + 1 pieces, so 3 pieces means a prompt before and after the relaunch.
		for (int i = 0; i < 200 && runner.out().split("press enter", -1).length < 3; i++)
			Thread.sleep(50);
		runner.type("\n");
		assertEquals(0, runner.waitFor());
		String out = runner.out();
		has(out, "probe shutdown false", "probe actions 012 on one thread true", "probe async on own thread true",
				"probe about midaZa 1.0.0, Copyright (c) 2026 the midaZa developers\nextra 1.0, none",
				"probe version 1.0.0 host " + InetAddress.getLocalHost().getHostName()
						+ " launch error Module 'missing-1.0.jar' not found");
		assertTrue(Long.parseLong(find(out, "probe delayed (\\d+) ms")) >= 400);
		// The relaunch must come before the last stop of the probe.
		assertTrue(out.indexOf("probe relaunched") < out.lastIndexOf("probe stopping RuntimeProbe"));
		String log = runner.file("midaza.log");
		assertTrue(log.contains("probe delayed") && log.contains("probe relaunched"));
	}

	/**
	 * Each line must appear somewhere in the output; the failure message carries the whole output.
	 */
	private static void has(String out, String... lines) {
		for (String line : lines)
			assertTrue("no '" + line + "' in:\n" + out, out.contains(line));
	}

	/**
	 * Returns group 1 of the first match and fails the test if there is none.
	 */
	private static String find(String out, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(out);
		assertTrue("no " + regex + " in:\n" + out, matcher.find());
		return matcher.group(1);
	}
}
