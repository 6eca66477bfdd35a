/*
 * Integration tests for installing, checking, removing and undoing packages and for module
 * requires and conflicts, each run through JarRunner. setUp fills a repo folder served over
 * loopback HTTP, and a libext folder with an extension package and an update package of the main
 * one. PackageProbe runs the comma-separated calls passed to it and prints each answer as a 'pkg'
 * line, which the tests match; the final libext listing shows which files the actions left.
 */
package org.midaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The package and module jobs, run from the built jar: PackageProbe makes the RuntimeActions calls
 * and logs the answers; packages are downloaded from a loopback server over a folder of the test.
 */
public class PackagesIT {

	private static final String PROBE = "type=org.midaza.example.PackageProbe";
	/**
	 * Module file named by each package written into the repo.
	 */
	private static final String EXT_MODULE = "probeext-1.0.jar";

	/**
	 * Set by setUp, which two tests call first; the module test builds its own runner and has no
	 * server.
	 */
	private JarRunner runner;
	private HttpServer server;
	private String url;

	/** The runner, and a server holding ext-1.0 (whose module holds both probes) and faulty packages. */
	private void setUp() throws IOException {
		runner = new JarRunner();
		runner.libExt.mkdirs();
		File repo = new File(runner.dir, "repo");
		repo.mkdir();
		// ext-1.0 requires the main package, which is present, and its module holds both probe
		// classes.
		pkg(repo, "ext-1.0", "Ext", ".requires=midaza-1.0\n.modules=" + EXT_MODULE);
		jar(new File(repo, EXT_MODULE), null, "ProbeComponent", "PackageProbe");
		// needs-1.0 requires a package no folder holds; clash-1.0 conflicts with the main package.
		pkg(repo, "needs-1.0", "Needs", ".requires=absent-2.0\n.modules=" + EXT_MODULE);
		pkg(repo, "clash-1.0", "Clash", ".conflict=midaza-1.0.0\n.modules=" + EXT_MODULE);
		// Written with no version in its name; its install fails on the name format.
		LauncherIT.write(new File(repo, "bad.jmpkg"), ".name=Bad\n.modules=" + EXT_MODULE + "\n");
		// Port 0 lets the system pick a free port, read back below for url.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(repo, exchange.getRequestURI().getPath().substring(1));
			byte data[] = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// Missing files get 404; a length of -1 tells HttpServer to send no body, which also
			// covers an empty file.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, data.length > 0 ? data.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// an extension package with its module, and an update package of the main one
		pkg(runner.libExt, "old-1.0", "Old", ".modules=old-1.0.jar");
		jar(new File(runner.libExt, "old-1.0.jar"), null);
		// The update package names the main packages by pattern; the about text shows it as update
		// 1.0.1.
		pkg(runner.libExt, "midaza-update-1.0.1", "midaZa update", ".updatePackage=midaza-*");
	}

	@After
	public void stopServer() {
		// Null when the test never called setUp.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void readAtStartInstallCheckRemoveAndUndo() throws Exception {
		setUp();
		String calls = "about,packages,modules,props:.version,prop:old-1.0:.copyright,"
				+ "pkgabout:midaza-1.0.0,package:old-1.0,module:old-1.0.jar,";
		// Each name is checked and then installed, in this order: absent from the server, bad
		// name, already installed, missing requirement, conflict, and last one that succeeds.
		for (String name : new String[] { "gone-1.0", "bad", "midaza-1.0.0", "needs-1.0", "clash-1.0", "ext-1.0" })
			calls += "check:" + name + ",install:" + name + ",";
		// Then ext's state, a refused and an accepted removal, and the undo of that removal and of
		// the install, each followed by a package lookup.
		calls += "package:ext-1.0,module:" + EXT_MODULE + ",remove:midaza-1.0.0,remove:old-1.0,package:old-1.0,"
				+ "module:old-1.0.jar,undo:old-1.0,package:old-1.0,undo:ext-1.0,package:ext-1.0";
		assertEquals(0, runner.run("\n", "--path", JarRunner.testClasses(), "--start", PROBE,
				"pkgUrl=" + url, "modUrl=" + url, "calls=" + calls));
		String out = runner.out();
		assertTrue(out, out.startsWith("midaZa 1.0.0 update 1.0.1, midaZa update copyright\n"
				+ "Old 1.0, Old copyright\n"));
		for (String line : new String[] {
				"about = midaZa 1.0.0 update 1.0.1, midaZa update copyright\nOld 1.0, Old copyright",
				"packages = midaza-1.0.0,midaZa,Active+Original,midaza-update-1.0.1,midaZa update,Active,"
						+ "old-1.0,Old,Active",
				"modules = midaza-1.0.0.jar,Active+Original,old-1.0.jar,Active",
				"props:.version = midaza-1.0.0,Active+Original,1.0.0,midaza-update-1.0.1,Active,1.0.1,"
						+ "old-1.0,Active,1.0",
				"prop:old-1.0:.copyright = Old copyright",
				"pkgabout:midaza-1.0.0 = midaZa 1.0.0 update 1.0.1, midaZa update copyright",
				"package:old-1.0 = old-1.0,Old,Active",
				"install:gone-1.0 ! 823 Download resource not found: gone-1.0.jmpkg",
				"install:bad ! 843 Incorrect package name format",
				"install:midaza-1.0.0 ! 835 Package 'midaza-1.0.0' is already installed",
				"install:needs-1.0 ! 845 Package 'needs-1.0' requires package 'absent-2.0'",
				"install:clash-1.0 ! 846 Package 'clash-1.0' conflicts with package 'midaza-1.0.0'",
				"install:ext-1.0 = ok",
				"package:ext-1.0 = ext-1.0,Ext,Installed",
				"module:" + EXT_MODULE + " = " + EXT_MODULE + ",Installed",
				"remove:midaza-1.0.0 ! 836 Package is not removable",
				"remove:old-1.0 = ok\npkg package:old-1.0 = old-1.0,Old,Removed\n"
						+ "pkg module:old-1.0.jar = old-1.0.jar,Removed",
				"undo:old-1.0 = ok\npkg package:old-1.0 = old-1.0,Old,Active",
				"undo:ext-1.0 = ok\npkg package:ext-1.0 = " }) {
			// Each answer must appear as a whole 'pkg' line.
			assertTrue(line, out.contains("pkg " + line + "\n"));
			// a check gives the same answer as the install after it
			if (line.startsWith("install:"))
				assertTrue(line, out.contains("pkg check" + line.substring(7) + "\n"));
		}
		// nothing is left behind by the failures, the check and the undone install and removal
		assertEquals("[midaza-update-1.0.1.jmpkg, old-1.0.jar, old-1.0.jmpkg]", list(runner.libExt));
	}

	@Test
	public void relaunchAndNextStartApplyTheChanges() throws Exception {
		setUp();
		// The calls in relaunchCalls run after the relaunch, and their answers appear in this same
		// output.
		runner.start("--path", JarRunner.testClasses(), "--start", PROBE, "pkgUrl=" + url, "modUrl=" + url,
				"calls=install:ext-1.0,relaunch", "relaunchCalls=packages,modules,remove:old-1.0");
		// The last answer must be out before enter ends the run.
		runner.await("pkg remove:old-1.0 = ok");
		runner.type("\n");
		assertEquals(0, runner.waitFor());
		// After the relaunch, ext-1.0 and its module are active; old-1.0 is still listed because
		// the listing comes before its removal.
		assertTrue(runner.out(), runner.out().contains("pkg packages = midaza-1.0.0,midaZa,Active+Original,"
				+ "ext-1.0,Ext,Active,midaza-update-1.0.1,midaZa update,Active,old-1.0,Old,Active\n"
				+ "pkg modules = midaza-1.0.0.jar,Active+Original,old-1.0.jar,Active," + EXT_MODULE + ",Active\n"));
		// the next start, with no --path: the probe comes from the installed module
		int mark = runner.out().length();
		assertEquals(0, runner.run("\n", "--start", PROBE, "calls=packages,modules"));
		// Now old-1.0 is gone and the installed ext module supplies the probe.
		assertTrue(runner.out(), runner.out().substring(mark).contains("pkg packages = midaza-1.0.0,midaZa,Active+Original,"
				+ "ext-1.0,Ext,Active,midaza-update-1.0.1,midaZa update,Active\n"
				+ "pkg modules = midaza-1.0.0.jar,Active+Original," + EXT_MODULE + ",Active\n"));
		assertEquals("[ext-1.0.jmpkg, midaza-update-1.0.1.jmpkg, " + EXT_MODULE + "]", list(runner.libExt));
	}

	@Test
	public void moduleRequiringOrConflictingIsReported() throws Exception {
		runner = new JarRunner();
		runner.libExt.mkdirs();
		// Probe jar in the working folder with an empty module.properties; it supplies
		// PackageProbe with no --path.
		jar(new File(runner.dir, "probe-1.0.jar"), null, "PackageProbe");
		File needy = new File(runner.libExt, "needy-1.0.jar");
		// This module alone holds ProbeComponent and requires a module nobody has, so the error is
		// reported and the class stays missing.
		jar(needy, "module.requires=absent-2.0.jar", "ProbeComponent");
		String calls = "calls=error,class:org.midaza.example.ProbeComponent";
		assertEquals(0, runner.run("\n", "--start", PROBE, calls));
		assertTrue(runner.out(), runner.out().contains("pkg error = Module 'needy-1.0.jar' requires module "
				+ "'absent-2.0'\npkg class:org.midaza.example.ProbeComponent = missing\n"));
		// Removing it lets the next run test the conflict alone.
		needy.delete();
		jar(new File(runner.libExt, "clashy-1.0.jar"), "module.conflict=probe-1.0.jar", "ProbeComponent");
		assertEquals(0, runner.run("\n", "--start", PROBE, calls));
		assertTrue(runner.out(), runner.out().contains("pkg error = Module 'clashy-1.0.jar' conflicts with "
				+ "module 'probe-1.0.jar'\npkg class:org.midaza.example.ProbeComponent = missing\n"));
		// a base name may end in a one-character group in parentheses
		new File(runner.libExt, "clashy-1.0.jar").delete();
		// absent(x)-1.0 names nothing present, so no error is reported and the class is found.
		jar(new File(runner.libExt, "fine-1.0.jar"), "module.conflict=absent(x)-1.0", "ProbeComponent");
		assertEquals(0, runner.run("\n", "--start", PROBE, calls));
		assertTrue(runner.out(), runner.out().contains("pkg error = null\n"
				+ "pkg class:org.midaza.example.ProbeComponent = found\n"));
	}

	private static void pkg(File dir, String name, String title, String lines) throws IOException {
		// The version is what follows the last dash: midaza-update-1.0.1 gives 1.0.1.
		String version = name.substring(name.lastIndexOf('-') + 1);
		LauncherIT.write(new File(dir, name + ".jmpkg"), ".name=" + title + "\n.version=" + version
				+ "\n.copyright=" + title + " copyright\n" + lines + "\n");
	}

	/** Writes a module jar with the given module.properties (or none) and example classes. */
	private static void jar(File file, String moduleProperties, String... classes) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// module.properties is always the first entry, empty when none is given.
			zip.putNextEntry(new ZipEntry("module.properties"));
			zip.write((moduleProperties != null ? moduleProperties : "").getBytes(StandardCharsets.UTF_8));
			for (String name : classes) {
				String entry = "org/midaza/example/" + name + ".class";
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(Files.readAllBytes(new File(JarRunner.testClasses(), entry).toPath()));
			}
		}
	}

	private static String list(File dir) {
		String names[] = dir.list();
		// Sorted, since File.list gives no set order.
		Arrays.sort(names);
		return Arrays.toString(names);
	}
}
