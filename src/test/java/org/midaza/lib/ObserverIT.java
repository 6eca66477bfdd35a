/*
 * Starts the runtime jar once for the class, with the publisher, a running component x1 in c1, a
 * failing one in c2 and ObserverProbe with check=all, and keeps its output. Most tests then look
 * only for the lines the probe logged. One test starts its own runtime with check=remove and ends
 * it by typing Enter.
 */
package org.midaza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.midaza.JarRunner;

/**
 * The Observer's jobs, through ObserverService as the runtime jar starts it: ObserverProbe works
 * on the runtime that RuntimePublisher publishes in the same process and logs what it gets.
 */
public class ObserverIT {

	private static JarRunner all;
	private static int allExit;

	/** The runtime's options: publisher in context pub, x1 in c1, a failing component in c2. */
	static String[] options(String... more) {
		// The publisher goes in pub, x1 in c1 and bad in c2 with fail=true; callers append the
		// probe's context and options.
		ArrayList<String> args = new ArrayList<String>(Arrays.asList("--path", JarRunner.testClasses(),
				"--context", "name=pub", "--start", "type=org.midaza.example.RuntimePublisher",
				"--context", "name=c1", "--start", "type=org.midaza.example.ProbeComponent", "name=x1",
				"--context", "name=c2", "--start", "type=org.midaza.example.ProbeComponent", "name=bad",
				"fail=true"));
		args.addAll(Arrays.asList(more));
		return args.toArray(new String[0]);
	}

	// One run does the calls that leave the runtime up; it ends with stopRuntime through the proxy,
	// with no Enter typed.
	@BeforeClass
	public static void runAll() throws Exception {
		all = new JarRunner();
		// Sets the root property k=v1, which the property test reads back through the root and
		// through x1.
		allExit = all.run("", options("--set", "k=v1", "--context", "name=probe",
				"--start", "type=org.midaza.example.ObserverProbe", "check=all"));
	}

	private static void has(String line) {
		// The "observer " prefix and the trailing newline make the expected text the end of a
		// line, so a longer value on that line does not match.
		assertTrue("no '" + line + "' in:\n" + all.out(), all.out().contains("observer " + line + "\n"));
	}

	@Test
	public void addedRuntimeGivesItsStatusAndInformation() {
		// No line may contain "differs" or "observer failed".
		assertFalse(all.out(), all.out().contains("differs"));
		assertFalse(all.out(), all.out().contains("observer failed"));
		has("remote events componentRunning x1 org.midaza.example.ProbeComponent c1, contextRunning c1");
		// Only the start of the list is fixed, so contains is used without the trailing newline
		// that has adds.
		assertTrue(all.out().contains("observer allContextStatus consoleContext,Running,"));
		has("contextStatus c1,Running");
		has("componentStatus bad,org.midaza.example.ProbeComponent,c2,Failed");
		has("contextComponentStatusList x1,org.midaza.example.ProbeComponent,c1,Running");
		has("componentContextStatus c1,Running");
		has("aboutInfo midaZa 1.0.0, Copyright (c) 2026 the midaZa developers");
		has("runtimeVersion 1.0.0");
		assertTrue(all.out().contains("observer errorInfo midaZa: unexpected exception "
				+ "java.lang.IllegalStateException: probe failure\n"));
	}

	@Test
	public void propertiesAreReadSetAndSaved() throws Exception {
		// A property read through an unknown component gives [].
		has("property root k=v1 x1 k=v1 nosuch k=[]");
		has("setProperty k2 [] now v2");
		has("saveProperty k3 [] now v3");
		has("setProperty nosuch Unknown component name");
		// k3 was saved and so reaches midaza.config, while k2 was only set and must not appear
		// there.
		assertTrue(all.file("midaza.config").contains("k3=v3"));
		assertFalse(all.file("midaza.config").contains("k2="));
	}

	@Test
	public void contextsStartAndStopWithTheirEvents() {
		has("stopContext events componentStopped x1 org.midaza.example.ProbeComponent c1, contextStopped c1");
		has("stopped contextStatus c1,Stopped");
		has("startContext events componentRunning x1 org.midaza.example.ProbeComponent c1, contextRunning c1");
		has("unknown context RuntimeActionException 848 Unknown context 'nosuch'");
	}

	@Test
	public void modulesAndPackages() {
		has("moduleStatus midaza-1.0.0.jar,Active+Original");
		has("packageStatus midaza-1.0.0,midaZa,Active+Original");
		has("packageProperty 1.0.0");
		has("packageAboutInfo midaZa 1.0.0, Copyright (c) 2026 the midaZa developers");
		has("removePackage RuntimeActionException 836 Package is not removable");
		has("installPackage RuntimeActionException 835 Package 'midaza-1.0.0' is already installed");
	}

	@Test
	public void logWindowWithLogUpdates() {
		assertTrue(all.out().contains("observer logData has marker true "));
		// The backreference \1 requires the logged start, the value read back and the value from
		// the event to be the same number.
		assertTrue(all.out(), all.out().matches("(?s).*observer logStart (\\d+) = \\1, event \\1\n.*"));
		assertTrue(all.out().contains("observer logUpdate event reached "));
	}

	@Test
	public void refreshReportsTheStatusAgain() {
		has("refresh events contextRunning c1");
	}

	@Test
	public void stopRuntimeEndsTheRemoteRuntime() {
		has("stopRuntime");
		// A stopRuntime sent through the proxy must end the jar with exit code 0.
		assertEquals(all.out(), 0, allExit);
	}

	@Test
	public void removedDeviceAndStoppedServiceFailWith501() throws Exception {
		JarRunner runner = new JarRunner();
		// Started rather than run, because this run waits for Enter after the probe is done.
		runner.start(options("--context", "name=probe",
				"--start", "type=org.midaza.example.ObserverProbe", "check=remove"));
		runner.await("observer done");
		String out = runner.out();
		assertTrue(out, out.contains("observer monitorRemoved same proxy true\n"));
		String error = "RuntimeErrorException 501 Error 501 [Remote monitor service no longer available]"
				+ " invoking GetAboutInfo on remote runtime monitor";
		assertTrue(out, out.contains("observer after removal " + error + "\n"));
		assertTrue(out, out.contains("observer added again true 1.0.0\n"));
		// The same 501 error is expected after the service stops as after the device was removed.
		assertTrue(out, out.contains("observer after service stop " + error + ", removed 0\n"));
		runner.type("\n");
		assertEquals(0, runner.waitFor());
	}
}
