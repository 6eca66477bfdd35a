/*
 * Runs the built jar as a child java process in a new temporary folder and records what it prints.
 * The constructor copies the build output there; start launches the copy with that folder as its
 * working folder, and two daemon threads fill the out and err buffers. A runner may be started
 * again: the buffers are kept, so output from the next run is appended to the old.
 */
package org.midaza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs the built runtime jar as a user does, from a copy in a folder of its own that is also the
 * working folder (the config and log files go there).
 */
public class JarRunner {

	public final File dir;
	public final File jar;
	public File libExt;
	private Process process;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteArrayOutputStream err = new ByteArrayOutputStream();

	public JarRunner() throws IOException {
		// Each runner gets its own folder, so tests never share config, log or libext files.
		dir = Files.createTempDirectory("midaza").toFile();
		libExt = new File(dir, "libext");
		File target = new File("target");
		// Matches names such as midaza-1.0.0.jar and midaza-1.0.0.jmpkg; jar is left pointing at
		// the copied .jar.
		File built[] = target.listFiles((d, name) -> name.matches("midaza-[0-9.]+\\.(jar|jmpkg)"));
		File found = null;
		for (File file : built) {
			Files.copy(file.toPath(), new File(dir, file.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			if (file.getName().endsWith(".jar"))
				found = new File(dir, file.getName());
		}
		jar = found;
	}

	public static String testClasses() {
		return new File("target/test-classes").getAbsolutePath();
	}

	/** Starts the program; its output is collected while it runs. */
	public JarRunner start(String... args) throws IOException {
		ArrayList<String> command = new ArrayList<String>(
				Arrays.asList("java", "-jar", jar.getAbsolutePath()));
		command.addAll(Arrays.asList(args));
		// The working folder is dir, so relative file names the program uses resolve there, which
		// is where file reads them.
		process = new ProcessBuilder(command).directory(dir).start();
		collect(process.getInputStream(), out);
		collect(process.getErrorStream(), err);
		return this;
	}

	/** Runs the program to its end with the given input; returns its exit code. */
	public int run(String input, String... args) throws Exception {
		start(args);
		type(input);
		// Closing stdin ends the input the program reads.
		process.getOutputStream().close();
		return waitFor();
	}

	public void type(String input) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write(input.getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	public int waitFor() throws Exception {
		// A run that lasts past 60 seconds is killed and fails the test with all its output so
		// far.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("still running:\n" + out() + err());
		}
		// Gives the reader threads a moment to copy output written just before the exit.
		Thread.sleep(100);
		return process.exitValue();
	}

	/** Waits until the output holds text. */
	public void await(String text) throws Exception {
		// Polls every 50 ms for at most 600 rounds, about 30 seconds, and stops early once the
		// process has ended.
		for (int i = 0; i < 600 && !out().contains(text) && process.isAlive(); i++)
			Thread.sleep(50);
		if (!out().contains(text))
			throw new AssertionError("no '" + text + "' in:\n" + out() + err());
	}

	public long pid() {
		return process.pid();
	}

	public String out() {
		// The reader thread holds the same lock while it writes, so a read sees whole chunks.
		synchronized (out) {
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	public String err() {
		synchronized (err) {
			return err.toString(StandardCharsets.UTF_8);
		}
	}

	public String file(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private static void collect(InputStream in, ByteArrayOutputStream to) {
		Thread thread = new Thread(() -> {
			byte buf[] = new byte[4096];
			try {
				for (int n; (n = in.read(buf)) != -1; ) {
					synchronized (to) {
						to.write(buf, 0, n);
					}
				}
			}
			catch (IOException e) {
				// the program ended
			}
		});
		// Daemon, so a reader blocked on a stream never keeps the test JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
}
