/*
 * Writes each message to up to three places: the console stream, filtered by a level that the
 * console switches raise or lower, and a log file plus an in-memory buffer, filtered by a separate
 * file level that never drops below warnings. File and buffer lines get the prefix and a
 * timestamp; console lines do not. The buffer is addressed by absolute offsets into all text ever
 * buffered, with bufferStart counting how much has been dropped, and once init has run the runtime
 * is told of each new length and start. The error and fatal forms write first and then throw, so
 * callers use them to abort.
 */
package org.midaza.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogExceptionHandler;
import org.midaza.LogFatalException;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * The runtime's log. Messages go to the console stream at the level chosen by the console options
 * and to the log file and the log buffer at the level of the logLevel property. The buffer keeps
 * the log text from its start offset on; the runtime is told when it grows or its start moves.
 * error and fatal write their message and then throw LogErrorException or LogFatalException.
 */
public class LogImpl implements Log {

	public static LogImpl log;

	/**
	 * Lower numbers are more important: a message at level L is written wherever L is at most the
	 * chosen level.
	 */
	private static final int INFO = 0;
	private static final int WARNING = 1;
	private static final int VERBOSE = 2;
	private static final int DEBUG = 3;
	private static final int TRACE = 4;
	private static final String LEVEL_NAMES[] = { "info", "warning", "verbose", "debug", "trace" };

	private int consoleLevel = INFO;
	/**
	 * Starts at WARNING and setLevel never sets it lower, so info and warning messages always
	 * reach the file and buffer.
	 */
	private int fileLevel = WARNING;
	private boolean quiet;
	private volatile boolean systemExit;
	private String programName = "midaZa";
	private String prefix = "";
	private PrintStream consoleOut = System.out;
	private BufferedReader consoleReader;
	private File logFile;
	private PrintStream fileOut;
	private boolean fileOpened;
	private StringBuilder buffer = new StringBuilder();
	/**
	 * Absolute offset of the buffer's first character; bufferStart plus buffer.length() is the
	 * length of all text ever buffered.
	 */
	private int bufferStart;
	private RuntimeImpl runtime;
	private String configDir;
	private LogExceptionHandler exceptionHandler;
	/**
	 * Set per thread while runtime.logUpdate runs, so a listener that logs from inside it is not
	 * notified again.
	 */
	private final ThreadLocal<Boolean> updating = new ThreadLocal<Boolean>();
	/**
	 * Guarded by this object's lock, since SimpleDateFormat keeps state between calls.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public LogImpl() { }

	/**
	 * From here on, growth and start moves of the buffer are reported to the runtime.
	 */
	public void init(RuntimeImpl runtime, String configDir) {
		this.runtime = runtime;
		this.configDir = configDir;
		// Catches the runtime up with text that was logged before init, when there was no runtime
		// to tell.
		runtime.logUpdate(getBufferLength());
		runtime.logUpdateStart(getBufferStart());
	}

	// Settings
	// --------

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public void setPrefix(String prefix) {
		this.prefix = (prefix != null) ? prefix : "";
	}

	public synchronized void setConsoleOutput(PrintStream out) {
		consoleOut = out;
	}

	public void setConsoleReader(BufferedReader in) {
		consoleReader = in;
	}

	public void setWarning(boolean on) {
		setConsoleLevel(on, WARNING);
	}

	public void setVerbose(boolean on) {
		setConsoleLevel(on, VERBOSE);
	}

	public void setDebug(boolean on) {
		setConsoleLevel(on, DEBUG);
	}

	public void setTrace(boolean on) {
		setConsoleLevel(on, TRACE);
	}

	private void setConsoleLevel(boolean on, int level) {
		// Example: with debug on (3), turning verbose off drops the level to 1, so warnings still
		// show; turning trace off at 3 changes nothing.
		if (on)
			consoleLevel = Math.max(consoleLevel, level);
		else if (consoleLevel >= level)
			consoleLevel = level - 1;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	/**
	 * Sets the level of the log file: info, verbose, debug or trace. Returns "" or why not.
	 */
	public String setLevel(String level) {
		// Only verbose to trace match here; "warning" is not accepted, and "info" maps to WARNING
		// below, so warnings are still written.
		for (int i = VERBOSE; i <= TRACE; i++) {
			if (LEVEL_NAMES[i].equals(level)) {
				fileLevel = i;
				return "";
			}
		}
		if (LEVEL_NAMES[INFO].equals(level)) {
			fileLevel = WARNING;
			return "";
		}
		return "Unknown log level '" + level + "' (info/verbose/debug/trace)";
	}

	public String getLevel() {
		// Reverses setLevel's mapping, so a WARNING file level reads back as info.
		return (fileLevel == WARNING) ? LEVEL_NAMES[INFO] : LEVEL_NAMES[fileLevel];
	}

	/**
	 * Writes the log to file from now on, or to no file when it is null; append keeps what the file
	 * holds, as on a relaunch. The first file opened also gets the text logged before it. Returns
	 * "" or why not.
	 */
	public synchronized String setFile(File file, boolean append) {
		// The old file is closed before the new one is tried, so a failed open leaves no file
		// output at all.
		if (fileOut != null)
			fileOut.close();
		fileOut = null;
		logFile = file;
		if (file == null)
			return "";
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null)
				dir.mkdirs();
			// Autoflush sends each newline-ended line to the file as soon as it is printed.
			fileOut = new PrintStream(new FileOutputStream(file, append), true, "UTF-8");
		}
		catch (IOException e) {
			logFile = null;
			return "Unable to open log file " + file + ": " + e.getMessage();
		}
		// Only the first file gets the buffered text, from bufferStart on, so a later file or a
		// relaunch does not repeat it.
		if (!fileOpened)
			fileOut.print(buffer);
		fileOpened = true;
		return "";
	}

	public synchronized void closeStreams() {
		if (consoleOut != null)
			consoleOut.close();
		consoleOut = null;
		try {
			if (consoleReader != null)
				consoleReader.close();
		}
		catch (IOException e) { }
		consoleReader = null;
	}

	public void systemExit(int code) {
		// Set before exit so other threads can tell through isSystemExit that the process is
		// ending.
		systemExit = true;
		synchronized (this) {
			if (consoleOut != null)
				consoleOut.flush();
		}
		System.exit(code);
	}

	public boolean isSystemExit() {
		return systemExit;
	}

	// Log buffer
	// ----------

	public synchronized String getBufferData(int start, int length) {
		// Offsets are absolute. Example: bufferStart 100 and 50 buffered characters give a length
		// of 150; start 80 with length 40 is clamped to 100..120 and returns buffer characters 0
		// to 20. A range lying wholly before bufferStart gives an empty string.
		int end = Math.min(start + length, getBufferLength());
		start = Math.max(start, bufferStart);
		if (start >= end)
			return "";
		return buffer.substring(start - bufferStart, end - bufferStart);
	}

	public synchronized int getBufferLength() {
		return bufferStart + buffer.length();
	}

	public synchronized int getBufferStart() {
		return bufferStart;
	}

	/**
	 * Moves the window's start forward; the text before it is dropped.
	 */
	public void setBufferStart(int start) {
		synchronized (this) {
			// Clamped so the start never moves back or past the end. Example: with start 100 and
			// length 150, asking for 200 gives 150 and empties the buffer.
			start = Math.min(Math.max(start, bufferStart), getBufferLength());
			buffer.delete(0, start - bufferStart);
			bufferStart = start;
		}
		// Told outside the lock, as append does with logUpdate.
		if (runtime != null)
			runtime.logUpdateStart(start);
	}

	// Log interface
	// -------------

	public BufferedReader getConsoleReader() {
		return consoleReader;
	}

	public PrintStream getConsoleOutput() {
		return consoleOut;
	}

	public File getLogDir() {
		if (logFile != null)
			return logFile.getAbsoluteFile().getParentFile();
		return new File(configDir != null ? configDir : ".");
	}

	public void println(String m) {
		println(m, m);
	}

	public void println(String m[]) {
		for (String line : m)
			println(line);
	}

	/**
	 * The console gets the first text and the log the second; either may be null.
	 */
	public void println(String consoleText, String logText) {
		// Console text ignores the console level; log text is at INFO, which every file level
		// includes.
		if (consoleText != null)
			console(consoleText, true);
		if (logText != null)
			file(INFO, logText, true);
	}

	public void println(String m[], String prefix[]) {
		// prefix[i] goes to the console and m[i] to the log, so prefix needs at least m.length
		// entries.
		for (int i = 0; i < m.length; i++)
			println(prefix[i], m[i]);
	}

	public void print(String m) {
		print(m, m);
	}

	public void print(String consoleText, String logText) {
		// The console gets no newline and is flushed at once; the log still gets a whole dated
		// line.
		if (consoleText != null)
			console(consoleText, false);
		if (logText != null)
			file(INFO, logText, true);
	}

	public void printStackTrace(Throwable ex) {
		write(INFO, "Error: ", stackTrace(ex), true);
	}

	public void verbose(String m) {
		write(VERBOSE, "", m, true);
	}

	public void debug(String m) {
		write(DEBUG, "", m, true);
	}

	public void debugNoBuffer(String m) {
		// Goes to the console and the file but not the buffer, so the runtime hears nothing of it.
		write(DEBUG, "", m, false);
	}

	public void debug(String m[]) {
		for (String line : m)
			debug(line);
	}

	public void debugEx(String m, Throwable ex) {
		write(DEBUG, "", m + nl + stackTrace(ex), true);
	}

	public void trace(String m) {
		write(TRACE, "", m, true);
	}

	public void info(String m) {
		write(INFO, "", m, true);
	}

	public void warning(String m) {
		write(WARNING, "Warning: ", m, true);
	}

	public void warningEx(String m, Throwable ex) {
		write(WARNING, "Warning: ", m + nl + stackTrace(ex), true);
	}

	public void error(String m) {
		reportError(m);
		throw new LogErrorException(m, null);
	}

	public void errorEx(String m, Throwable ex) {
		reportErrorEx(m, ex);
		throw new LogErrorException(m, ex);
	}

	/**
	 * The message shows on the console only in verbose mode; the log always has it.
	 */
	public void errorVerbose(String m) {
		// Written to the log at INFO whatever the console level, and the exception is thrown
		// either way.
		if (consoleLevel >= VERBOSE)
			console("Error: " + m, true);
		file(INFO, "Error: " + m, true);
		throw new LogErrorException(m, null);
	}

	public void reportError(String m) {
		write(INFO, "Error: ", m, true);
	}

	public void reportErrorEx(String m, Throwable ex) {
		// The stack trace is added only when the console level is debug or above, and it then goes
		// to the file as well.
		write(INFO, "Error: ", m + ": " + ex + (consoleLevel >= DEBUG ? nl + stackTrace(ex) : ""),
				true);
	}

	public void fatal(String m) {
		// INFO is within every console and file level, so a fatal message is never filtered out
		// before the throw.
		write(INFO, "Fatal error: ", m, true);
		throw new LogFatalException(m, null);
	}

	public void fatalEx(String m, Throwable ex) {
		write(INFO, "Fatal error: ", m + ": " + ex, true);
		throw new LogFatalException(m, ex);
	}

	public void fatalError(String m) {
		fatal(m);
	}

	public void write(byte[] b, int offset, int length) {
		writeBytes(INFO, b, offset, length);
	}

	public void writeVerbose(byte[] b, int offset, int length) {
		writeBytes(VERBOSE, b, offset, length);
	}

	public void writeDebug(byte[] b, int offset, int length) {
		writeBytes(DEBUG, b, offset, length);
	}

	public void writeTrace(byte[] b, int offset, int length) {
		writeBytes(TRACE, b, offset, length);
	}

	public void exit(int code) {
		systemExit(code);
	}

	public void reportException(Throwable ex) {
		// A handler, when set, takes the exception in place of the log; without one it is written
		// with its stack trace.
		if (exceptionHandler != null)
			exceptionHandler.handleException(ex);
		else
			write(INFO, "Error: ", "unexpected exception " + stackTrace(ex), true);
	}

	public LogExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(LogExceptionHandler h) {
		exceptionHandler = h;
	}

	public boolean isQuiet() {
		return quiet;
	}

	public boolean isVerbose() {
		// True when either the console or the file takes that level.
		return consoleLevel >= VERBOSE || fileLevel >= VERBOSE;
	}

	public boolean isDebug() {
		return consoleLevel >= DEBUG || fileLevel >= DEBUG;
	}

	public boolean isTrace() {
		return consoleLevel >= TRACE || fileLevel >= TRACE;
	}

	public String writeThreadDump() {
		// Named by program and millisecond time; returns the absolute path, or null after logging
		// why the write failed.
		File file = new File(getLogDir(), programName + "-threads-" + System.currentTimeMillis() + ".txt");
		try (PrintStream out = new PrintStream(new FileOutputStream(file), false, "UTF-8")) {
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				Thread thread = entry.getKey();
				out.println("\"" + thread.getName() + "\" " + thread.getState());
				for (StackTraceElement element : entry.getValue())
					out.println("\tat " + element);
				out.println();
			}
		}
		catch (IOException e) {
			reportErrorEx("Unable to write thread dump " + file, e);
			return null;
		}
		info("Thread dump written to " + file.getAbsolutePath());
		return file.getAbsolutePath();
	}

	public String writeHeapDump() {
		File file = new File(getLogDir(), programName + "-heap-" + System.currentTimeMillis() + ".hprof");
		try {
			// The true flag dumps only live objects; a RuntimeException from the bean is reported
			// the same way as an IOException.
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
				.dumpHeap(file.getAbsolutePath(), true);
		}
		catch (IOException | RuntimeException e) {
			reportErrorEx("Unable to write heap dump " + file, e);
			return null;
		}
		info("Heap dump written to " + file.getAbsolutePath());
		return file.getAbsolutePath();
	}

	// Output
	// ------

	private void write(int level, String tag, String m, boolean buffered) {
		// Console lines carry only the tag; the prefix and date are added in file.
		if (level <= consoleLevel)
			console(tag + m, true);
		file(level, tag + m, buffered);
	}

	private synchronized void console(String text, boolean newLine) {
		if (consoleOut == null)
			return;
		if (newLine)
			consoleOut.println(text);
		else {
			consoleOut.print(text);
			consoleOut.flush();
		}
	}

	private void file(int level, String text, boolean buffered) {
		if (level > fileLevel)
			return;
		String line;
		synchronized (this) {
			line = prefix + dateFormat.format(new Date()) + " " + text + nl;
		}
		append(line, buffered);
	}

	private void writeBytes(int level, byte[] b, int offset, int length) {
		synchronized (this) {
			// Raw bytes go to the console unchanged; the log gets them decoded as UTF-8 with no
			// prefix or date.
			if (level <= consoleLevel && consoleOut != null)
				consoleOut.write(b, offset, length);
		}
		if (level <= fileLevel)
			append(new String(b, offset, length, StandardCharsets.UTF_8), true);
	}

	/**
	 * Writes text to the log file and, when buffered, to the buffer, and then tells the runtime of
	 * the new length; a listener that logs from that call is not told again in it.
	 */
	private void append(String text, boolean buffered) {
		int length;
		synchronized (this) {
			if (fileOut != null)
				fileOut.print(text);
			// Unbuffered text reaches the file only, so there is no new length to report.
			if (!buffered)
				return;
			buffer.append(text);
			// The length is read under the lock so the value reported matches this append.
			length = getBufferLength();
		}
		// The runtime is called outside the lock so its listeners can read the buffer; a listener
		// that logs from here has its text appended, but not reported, within this call.
		if (runtime != null && updating.get() == null) {
			updating.set(Boolean.TRUE);
			try {
				runtime.logUpdate(length);
			}
			finally {
				// Cleared in finally so an exception from a listener does not silence later
				// reports on this thread.
				updating.remove();
			}
		}
	}

	private static String stackTrace(Throwable ex) {
		StringWriter text = new StringWriter();
		ex.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
