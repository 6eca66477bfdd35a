/*
 * Integration tests that run the launcher from the built jar through JarRunner and check exit
 * codes, console output and files in the working folder. Most tests start ProbeComponent from the
 * test classes, whose printed 'probe ...' lines show which lifecycle steps, options and properties
 * it saw. The helpers write text files and jars of test classes, and addModuleProperty edits the
 * built jar before it is run.
 */
package org.midaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The launcher's jobs, run from the built jar as a user starts it.
 */
public class LauncherIT {

	/**
	 * Argument for --start; the class comes from the test classes, so a run reaches it through
	 * --path or through a jar that holds it.
	 */
	private static final String PROBE = "type=org.midaza.example.ProbeComponent";

	@Test
	public void helpAndUnknownOption() throws Exception {
		JarRunner noOption = new JarRunner();
		// With no options and empty input the program prints its usage and exits 0; --help must
		// print exactly the same text.
		assertEquals(0, noOption.run(""));
		assertTrue(noOption.out().startsWith("midaZa 1.0.0, Copyright"));
		assertTrue(noOption.out().contains(" --help "));
		JarRunner help = new JarRunner();
		assertEquals(0, help.run("", "--help"));
		assertEquals(noOption.out(), help.out());
		JarRunner unknown = new JarRunner();
		// An unknown option exits with code 1 and names the option.
		assertEquals(1, unknown.run("", "--bogus"));
		assertTrue(unknown.out().contains("Unknown option: --bogus"));
	}

	@Test
	public void startComponentAndStopOnEnter() throws Exception {
		JarRunner runner = new JarRunner();
		runner.start("--path", JarRunner.testClasses(), "--start", PROBE);
		runner.await("Startup complete - press enter to shutdown:");
		String out = runner.out();
		assertTrue(out.startsWith("midaZa 1.0.0, Copyright"));
		// init must appear before start in the output.
		assertTrue(out.indexOf("probe init ProbeComponent") < out.indexOf("probe start ProbeComponent"));
		// Enter on stdin triggers the shutdown that stops the component.
		runner.type("\n");
		assertEquals(0, runner.waitFor());
		assertTrue(runner.out().contains("probe stop ProbeComponent"));
		// A run leaves a config file and a log in the working folder.
		assertTrue(new File(runner.dir, "midaza.config").isFile());
		assertTrue(runner.file("midaza.log").contains("probe start ProbeComponent"));
	}

	@Test
	public void contextsPropertiesAndPathFolder() throws Exception {
		JarRunner runner = new JarRunner();
		// the folder on the first --path holds the component in a jar, the second the properties file
		File folder = new File(runner.dir, "folder");
		folder.mkdir();
		jar(new File(folder, "probe.jar"), "org/midaza/example/ProbeComponent.class");
		File propsFolder = new File(runner.dir, "props");
		propsFolder.mkdir();
		// The .options lines of this properties file and of midaza.config add further --set
		// options, checked below as q and c.
		write(new File(propsFolder, "my.properties"), "p=from-props\n.options=--set q=from-props-options\n");
		write(new File(runner.dir, "midaza.config"), ".options=--set c=from-config\n");
		// of two --props the last wins
		assertEquals(0, runner.run("\n", "--path", folder.getPath(), "--path", propsFolder.getPath(),
				"--props", "none.properties", "--props", "my.properties",
				"--set", "k=v", "--context", "name=c1", "--start", PROBE, "name=x1", "show=k,p,q,c,name"));
		// show names the properties the probe prints; name=x1 names the component and the earlier
		// name=c1 the context, hence 'probe init x1 in c1'.
		String out = runner.out();
		assertTrue(out, out.contains("probe init x1 in c1"));
		assertTrue(out.contains("probe property k=v"));
		assertTrue(out.contains("probe property p=from-props"));
		assertTrue(out.contains("probe property q=from-props-options"));
		assertTrue(out.contains("probe property c=from-config"));
		assertTrue(out.contains("probe property name=x1"));
	}

	@Test
	public void zipModuleLendsItsJar() throws Exception {
		JarRunner runner = new JarRunner();
		File probeJar = new File(runner.dir, "probe.jar");
		jar(probeJar, "org/midaza/example/ProbeComponent.class");
		// The module jar is stored under lib/ inside a zip in the working folder, and no --path is
		// given.
		try (ZipOutputStream zip = new ZipOutputStream(
				new FileOutputStream(new File(runner.dir, "extra-1.0.zip")))) {
			zip.putNextEntry(new ZipEntry("lib/probe.jar"));
			zip.write(Files.readAllBytes(probeJar.toPath()));
		}
		// Deleting the loose jar leaves the copy inside the zip as the only source of the class.
		probeJar.delete();
		assertEquals(0, runner.run("\n", "--start", PROBE));
		assertTrue(runner.out(), runner.out().contains("probe start ProbeComponent"));
	}

	@Test
	public void pathOptionRefusedInPropertiesFile() throws Exception {
		JarRunner runner = new JarRunner();
		File folder = new File(runner.dir, "folder");
		folder.mkdir();
		// A properties file found on the path may not add a --path option of its own; the run
		// fails with code 1.
		write(new File(folder, "midaza.properties"), ".options=--path elsewhere\n");
		assertEquals(1, runner.run("\n", "--path", folder.getPath(), "--start", PROBE));
		assertTrue(runner.out().contains("--path option not valid in properties file"));
	}

	@Test
	public void launcherExtensionAndEventHandler() throws Exception {
		JarRunner runner = new JarRunner();
		File folder = new File(runner.dir, "ext");
		folder.mkdir();
		// launcherext.config in a path folder names the extension class, whose option then shows
		// up in the --help text.
		write(new File(folder, "launcherext.config"), ".launcherExt=org.midaza.example.ProbeExtension\n");
		JarRunner help = new JarRunner();
		assertEquals(0, help.run("", "--path", JarRunner.testClasses(), folder.getPath(), "--help"));
		assertTrue(help.out().contains(" --probe <value>               probe option"));
		// the main module names the same class as its event handler
		addModuleProperty(runner.jar, ".launcherEventHandler=org.midaza.example.ProbeExtension");
		// --dropme would be unknown; the test expects the handler to see it, no 'Unknown option'
		// error, and --probe's value to reach the extension.
		assertEquals(0, runner.run("\n", "--path", JarRunner.testClasses(), folder.getPath(),
				"--dropme", "--probe", "hello", "--start", PROBE));
		String out = runner.out();
		assertTrue(out, out.contains("probe filter --dropme"));
		assertTrue(out.contains("probe option hello"));
		assertTrue(out.contains("probe end of options"));
		assertFalse(out.contains("Unknown option"));
	}

	@Test
	public void consoleAndLogOptions() throws Exception {
		JarRunner verbose = new JarRunner();
		// With these options the console shows the JVM description and component creation lines,
		// and the log goes to logs/run.log, beginning with the prefix.
		assertEquals(0, verbose.run("\n", "--path", JarRunner.testClasses(), "--warning", "--debug",
				"--logLevel", "debug", "--logFile", "logs/run.log", "--logPrefix", "P> ", "--start", PROBE));
		assertTrue(verbose.out().contains("OpenJDK"));
		assertTrue(verbose.out().contains("creating component: "));
		String log = verbose.file("logs/run.log");
		assertTrue(log.startsWith("P> "));
		assertTrue(log.contains("creating component: "));
		JarRunner plain = new JarRunner();
		// Without them neither line appears, and --console stderr moves the component's output
		// from stdout to stderr.
		assertEquals(0, plain.run("\n", "--path", JarRunner.testClasses(), "--console", "stderr",
				"--start", PROBE));
		assertFalse(plain.out().contains("OpenJDK"));
		assertFalse(plain.file("midaza.log").contains("creating component: "));
		assertTrue(plain.err().contains("probe start ProbeComponent"));
		assertFalse(plain.out().contains("probe start ProbeComponent"));
	}

	@Test
	public void runsWithoutConsole() throws Exception {
		JarRunner noConsole = new JarRunner();
		// Input is empty, so no enter is ever typed; each of these runs must still end with exit
		// code 0.
		assertEquals(0, noConsole.run("", "--path", JarRunner.testClasses(), "--noconsole",
				"--start", PROBE, "stop=500"));
		assertTrue(noConsole.out().contains("~-~"));
		assertFalse(noConsole.out().contains("press enter"));
		JarRunner noPrompt = new JarRunner();
		// --noprompt drops the enter prompt while the component still prints its stop line.
		assertEquals(0, noPrompt.run("\n", "--path", JarRunner.testClasses(), "--noprompt",
				"--start", PROBE, "stop=500"));
		assertFalse(noPrompt.out().contains("press enter"));
		assertTrue(noPrompt.out().contains("probe stop ProbeComponent"));
		JarRunner quiet = new JarRunner();
		// --quiet keeps the banner on the console but sends the component's lines only to the log.
		assertEquals(0, quiet.run("", "--path", JarRunner.testClasses(), "--quiet",
				"--start", PROBE, "stop=500"));
		assertTrue(quiet.out().contains("midaZa 1.0.0, Copyright"));
		assertFalse(quiet.out().contains("probe stop"));
		assertTrue(quiet.file("midaza.log").contains("probe stop ProbeComponent"));
	}

	@Test
	public void hangupIgnoredWithNohup() throws Exception {
		JarRunner runner = new JarRunner();
		runner.start("--path", JarRunner.testClasses(), "--nohup", "--warning", "--start", PROBE);
		runner.await("press enter");
		// Sends SIGHUP through the system kill command; with --nohup the program reports the
		// signal and keeps running until enter.
		new ProcessBuilder("kill", "-HUP", String.valueOf(runner.pid())).start().waitFor();
		runner.await("received signal");
		runner.type("\n");
		assertEquals(0, runner.waitFor());
	}

	/**
	 * Writes the text as UTF-8, replacing any file of that name.
	 */
	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes a jar holding the named entries of the test classes. */
	static void jar(File file, String... entries) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each entry name is also its path under the test-classes folder.
				zip.write(Files.readAllBytes(new File(JarRunner.testClasses(), entry).toPath()));
			}
		}
	}

	/** Adds a line to the module.properties of a jar. */
	static void addModuleProperty(File jar, String line) throws IOException {
		// The edited jar is built beside the original and then moved over it.
		File copy = new File(jar.getPath() + ".new");
		try (ZipFile in = new ZipFile(jar);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				// A fresh entry holding only the name, so sizes recorded for the old data cannot
				// clash with the longer module.properties.
				out.putNextEntry(new ZipEntry(entry.getName()));
				try (InputStream data = in.getInputStream(entry)) {
					data.transferTo(out);
				}
				if ("module.properties".equals(entry.getName()))
					out.write(("\n" + line + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		Files.move(copy.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
