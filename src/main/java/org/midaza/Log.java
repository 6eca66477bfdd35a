/*
 * Logging and console contract. Messages go out at verbose, debug, trace, info, warning, error and
 * fatal levels, as strings, as string arrays with optional prefixes, or as raw byte ranges. The
 * is* queries report which levels are on. It also exposes console input and output, the log
 * directory, exception reporting through a replaceable handler, process exit, and thread and heap
 * dump writers that each return a String.
 */
package org.midaza;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;

public interface Log {

  /**
   * Platform line separator, read once when the interface is initialised and shared by every
   * implementer.
   */
  public static final String nl = System.getProperty("line.separator");

  public BufferedReader getConsoleReader();
  public PrintStream getConsoleOutput();
  public File getLogDir();

  public void println(String m);
  public void println(String m[]);
  public void println(String prefix, String m);
  public void println(String m[], String prefix[]);

  public void print(String m);
  public void print(String m, String prefix);

  public void printStackTrace(Throwable ex);

  public void verbose(String m);
  public void debug(String m);
  public void debugNoBuffer(String m);
  public void debug(String m[]);
  public void debugEx(String m, Throwable ex);
  public void trace(String m);

  public void info(String m);

  public void warning(String m);
  public void warningEx(String m, Throwable ex);

  public void error(String m);
  public void errorEx(String m, Throwable ex);
  public void errorVerbose(String m);
  public void reportError(String m);
  public void reportErrorEx(String m, Throwable ex);

  public void fatal(String m);
  public void fatalEx(String m, Throwable ex);
  public void fatalError(String m);

  public void write(byte[] b, int offset, int length);
  public void writeVerbose(byte[] b, int offset, int length);
  public void writeDebug(byte[] b, int offset, int length);
  public void writeTrace(byte[] b, int offset, int length);

  public void exit(int code);

  public void reportException(Throwable ex);
  public LogExceptionHandler getExceptionHandler();
  public void setExceptionHandler(LogExceptionHandler h);

  public boolean isQuiet();
  public boolean isVerbose();
  public boolean isDebug();
  public boolean isTrace();

  public String writeThreadDump();
  public String writeHeapDump();

}
