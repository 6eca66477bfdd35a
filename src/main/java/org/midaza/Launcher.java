package org.midaza;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.midaza.core.ComponentClassLoader;
import org.midaza.core.LauncherImpl;

/**
 * The start: finds the modules beside the runtime jar and in its libext folder, applies the
 * changes left pending there, and launches the runtime again for as long as it asks to relaunch.
 */
public class Launcher {

  public static void main(String args[]) throws Exception {
    // The jar or class folder this class came from; the folder holding it holds the modules.
    File runtimeJar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File moduleDir = runtimeJar.getParentFile();
    File libExtDir = new File(moduleDir, "libext");
    // Created first so that both folders exist before they are listed.
    libExtDir.mkdirs();
    // Registered before any zipjar URL can be built, and only once per JVM.
    ComponentClassLoader.registerZipJarHandler();
    BufferedReader consoleIn = newConsoleReader();
    // One daemon thread reads standard input for every launch, so a relaunch never reads it twice
    // and it never keeps the JVM alive.
    Thread stdinCopier = new Thread(Launcher::copyStandardInput, "standard input");
    stdinCopier.setDaemon(true);
    stdinCopier.start();
    boolean relaunch = false;
    do {
      // Changes are applied before listing, so the listing finds the files they leave.
      String moduleError = applyPendingChanges(libExtDir);
      Map<String, File> packageFiles = new TreeMap<String, File>();
      Map<String, File> moduleAliases = new TreeMap<String, File>();
      ArrayList<File> otherModules = new ArrayList<File>();
      for (File dir : new File[] { moduleDir, libExtDir }) {
        File files[] = dir.listFiles();
        // Sorted so the order of modules, and which of two equal versions wins, doesn't depend on
        // the file system; the module folder is read before libext.
        Arrays.sort(files);
        for (File file : files) {
          String name = file.getName().toLowerCase();
          if (!file.isFile())
            continue;
          if (name.endsWith(".jmpkg")) {
            packageFiles.put(file.getName(), file);
          }
          else if (name.endsWith(".jar") || name.endsWith(".zip")) {
            String version = getVersion(name);
            // Versioned modules share a key: midaza-1.2.jar and midaza-1.10.jar both give
            // midaza-*.
            String key = (version != null) ? name.substring(0, name.lastIndexOf('-')) + "-*" : null;
            File current = (key != null) ? moduleAliases.get(key) : null;
            // Only a strictly newer version takes the key; an equal or older one stays in
            // otherModules.
            if (key != null && (current == null ||
                compareVersion(version, getVersion(current.getName().toLowerCase())) > 0)) {
              moduleAliases.put(key, file);
              // The displaced version goes to otherModules instead; null for the first file of its
              // key.
              file = current;
            }
            if (file != null)
              otherModules.add(file);
          }
        }
      }
      Properties modules = new Properties();
      modules.setProperty(".libExtDir", libExtDir.getPath());
      // The main module is named by its key, so whichever version holds it is used.
      modules.setProperty(".mainModule", "midaza-*");
      modules.setProperty(".runtimeVersion", String.valueOf(getVersion(runtimeJar.getName())));
      // Set on every launch after the first.
      if (relaunch)
        modules.setProperty(".relaunch", "true");
      relaunch = LauncherImpl.launch(args, modules, consoleIn, System.out, packageFiles,
                                     moduleAliases, otherModules, moduleError);
      // Made before the loop test, so the ended launch's reader is closed even when no relaunch
      // follows.
      consoleIn = newConsoleReader();
    } while (relaunch);
    System.exit(0);
  }

  // standard input goes, a line at a time, to the reader of the current launch
  private static final Object consoleLock = new Object();
  private static PipedWriter consoleWriter;
  private static boolean inputEnded;

  /**
   * Gives a launch its own reader of standard input and ends the previous launch's, so that a
   * console thread still blocked there can't take the next line.
   */
  private static BufferedReader newConsoleReader() throws IOException {
    PipedReader reader = new PipedReader();
    synchronized (consoleLock) {
      if (consoleWriter != null)
        consoleWriter.close();
      consoleWriter = new PipedWriter(reader);
      // If standard input has already ended, the new reader sees its end at once.
      if (inputEnded)
        consoleWriter.close();
    }
    return new BufferedReader(reader);
  }

  private static void copyStandardInput() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try {
      for (String line; (line = in.readLine()) != null; ) {
        PipedWriter writer;
        synchronized (consoleLock) {
          writer = consoleWriter;
        }
        try {
          // Blocks while the pipe is full until the launch reads; a closed pipe drops the line.
          writer.write(line + "\n");
          writer.flush();
        }
        catch (IOException e) {
          // no launch reads this line
        }
      }
    }
    catch (IOException e) {
      // standard input can't be read: taken as its end
    }
    // Recorded so that readers made after this also start at end of input.
    synchronized (consoleLock) {
      inputEnded = true;
      try {
        consoleWriter.close();
      }
      catch (IOException e) { }
    }
  }

  /**
   * X.jmdel deletes X and itself, X.jmnew becomes X and a left-over *.jmtemp is deleted. Returns
   * null, or a message naming the first change that could not be made.
   */
  private static String applyPendingChanges(File libExtDir) {
    String error = null;
    File files[] = libExtDir.listFiles();
    Arrays.sort(files);
    // Temp files go first, then deletions, then replacements; files is listed once, so exists()
    // skips files an earlier step removed.
    for (String suffix : new String[] { ".jmtemp", ".jmdel", ".jmnew" }) {
      for (File file : files) {
        String name = file.getName();
        if (!name.endsWith(suffix) || !file.exists())
          continue;
        File target = new File(libExtDir, name.substring(0, name.length() - suffix.length()));
        boolean done;
        // For jmdel and jmnew a target that is already missing counts as done.
        if (".jmtemp".equals(suffix))
          done = file.delete();
        else if (".jmdel".equals(suffix))
          done = (!target.exists() || target.delete()) && file.delete();
        else
          done = (!target.exists() || target.delete()) && file.renameTo(target);
        // Only the first failure is reported; the remaining changes are still tried.
        if (!done && error == null)
          error = "Unable to apply pending change " + file;
      }
    }
    return error;
  }

  /**
   * The digits and dots after the last '-' of a module file name, or null.
   */
  private static String getVersion(String fileName) {
    // midaza-1.2.3.jar gives midaza-1.2.3 here and 1.2.3 below; a name without a dot gives an
    // empty name.
    String name = fileName.substring(0, Math.max(fileName.lastIndexOf('.'), 0));
    String version = name.substring(name.lastIndexOf('-') + 1);
    // No dash, a dash at the start, or anything but digits and dots gives null: midaza-beta.jar
    // has no version.
    if (name.lastIndexOf('-') <= 0 || !version.matches("[0-9.]+"))
      return null;
    return version;
  }

  /**
   * Compares dot-separated numbers; missing or empty parts count as 0, so 1.2 equals 1.2.0 and
   * 1.10 is above 1.9.
   */
  private static int compareVersion(String version1, String version2) {
    String parts1[] = version1.split("\\.");
    String parts2[] = version2.split("\\.");
    for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
      long num1 = (i < parts1.length && !parts1[i].isEmpty()) ? Long.parseLong(parts1[i]) : 0;
      long num2 = (i < parts2.length && !parts2[i].isEmpty()) ? Long.parseLong(parts2[i]) : 0;
      if (num1 != num2)
        return Long.compare(num1, num2);
    }
    return 0;
  }
}
