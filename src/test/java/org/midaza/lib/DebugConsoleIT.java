/*
 * Runs the runtime jar with Debug and checks that its console reports a remote runtime, its
 * context and component events and its removal. A second test checks that without a console Debug
 * fails while the runtime still exits normally.
 */
package org.midaza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.midaza.JarRunner;

/**
 * Debug's console, from the runtime jar with the example device published in the same process.
 */
public class DebugConsoleIT {

	@Test
	public void showsRemoteRuntimeItsEventsAndRemovalThenStopsOnEnter() throws Exception {
		JarRunner runner = new JarRunner();
		// Debug runs in the default context, the publisher in pub, an idle component in extra and
		// the observer probe in probe, so Debug sees this same runtime as a remote one.
		runner.start("--path", JarRunner.testClasses(), "--start", "type=org.midaza.lib.Debug",
				"--context", "name=pub", "--start", "type=org.midaza.example.RuntimePublisher",
				"--context", "name=extra", "--start", "type=org.midaza.example.ProbeComponent", "name=idle",
				"--context", "name=probe", "--start", "type=org.midaza.example.ObserverProbe", "check=debug");
		runner.await("observer done");
		runner.await("Remote runtime 1 removed");
		String out = runner.out();
		int added = out.indexOf("Remote runtime 1 added: midaZa 1.0.0, Copyright (c) 2026 the midaZa developers"
				+ " - contexts: ");
		// The context list that follows the added line must show extra as running.
		assertTrue(out, added >= 0 && out.indexOf(",extra,Running,", added) > added);
		int stopped = out.indexOf("Remote runtime 1: context extra Stopped\n");
		assertTrue(out, stopped > added);
		assertTrue(out, out.indexOf("Remote runtime 1: component idle (org.midaza.example.ProbeComponent)"
				+ " in context extra Stopped\n") > added);
		// The search starts at the stopped line, so this Running must come after the stop.
		assertTrue(out, out.indexOf("Remote runtime 1: context extra Running\n", stopped) > stopped);
		assertTrue(out, out.contains("Startup complete - press enter to shutdown:"));
		runner.type("\n");
		assertEquals(0, runner.waitFor());
	}

	@Test
	public void withoutConsoleDebugFailsAndTheProgramRunsOn() throws Exception {
		JarRunner runner = new JarRunner();
		assertEquals(0, runner.run("", "--noconsole", "--path", JarRunner.testClasses(),
				"--start", "type=org.midaza.lib.Debug",
				"--start", "type=org.midaza.example.ObserverProbe", "check=status", "status=Debug"));
		String out = runner.out();
		assertTrue(out, out.contains("Debug: console not available"));
		// The probe reads Debug's status, which must be Failed, even though the exit code checked
		// above is 0.
		assertTrue(out, out.contains("observer component Debug Debug,org.midaza.lib.Debug,context,Failed\n"));
	}
}
