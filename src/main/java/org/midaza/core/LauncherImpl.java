/*
 * Starts the program from a set of module files. It scans each module jar or zip, checks the
 * module.properties of built-in modules for required and conflicting modules, and merges launcher
 * settings, a config file, a properties file and option lists. It then builds a class loader over
 * the collected locations, loads launcher extensions, and creates the root context, the runtime
 * and the requested components. The static launch method creates one LauncherImpl and calls run,
 * which calls the other methods in a fixed order and fills instance fields as it goes. The option
 * parsers remove the entries they consume, so the main option loop in run sees only what is left.
 */
package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;
import org.midaza.signal.Signals;

/**
 * Holds the state of a single launch. The fields are filled step by step inside run, and later
 * steps read what earlier steps stored, so the order of statements in run matters.
 */
public class LauncherImpl {

  /**
   * Resource name that run looks up with getResources on the component class loader, so a file of
   * this name can come from every location on the loader. Each file found adds its .launcherExt
   * class names to extClasses.
   */
  private final static String LAUNCHEREXT_CONFIG = "launcherext.config";
  /**
   * Suffixes added to error messages to say where an option came from, for example "--path option
   * not valid" + PROPS_FILE gives "--path option not valid in properties file".
   */
  private final static String COMMAND_LINE = " on command line";
  private final static String CONFIG_FILE = " in config file";
  private final static String PROPS_FILE = " in properties file";
  /**
   * Used only for reading launcherext.config files; the config file and the properties file are
   * read with an InputStreamReader built without a charset, so they use the platform default.
   */
  private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");

  /**
   * Static so the static helpers such as compareVersion can report errors. launch sets it before
   * creating the launcher and clears it afterwards, so each launch call gets a fresh LogImpl.
   */
  private static LogImpl log;
  /**
   * Extension class names in first-seen order, with no duplicates. Names from the module
   * properties come first, then those from each launcherext.config file, and run instantiates them
   * in this order.
   */
  private ArrayList<String> extClasses = new ArrayList<String>();
  private ClassLoader baseClassLoader;
  /**
   * Set in run: a ComponentClassLoader over the collected locations, or baseClassLoader itself
   * when running on Android.
   */
  private ClassLoader componentClassLoader;
  /**
   * Settings passed to RootContextImpl and RuntimeImpl. Keys are written in this order: launcher
   * values, then the config file, then the properties file, then --set options, and a later write
   * of the same key replaces the earlier value.
   */
  private Properties props;
  private RootContextImpl rootContext;
  private RuntimeImpl runtime;
  private ArrayList<LauncherExtension> extList = new ArrayList<LauncherExtension>();
  private LauncherEventHandler launcherEvent;
  private String aboutInfo;
  /**
   * Set by every option parser, and by the main loop for each remaining argument. If it is still
   * false after the loop, no option came from any source and help is shown.
   */
  private boolean optionFound;
  private File libExtDirFile;
  private File configFile;
  /**
   * Set only by openConfigFile or createConfigFile. It is used to resolve relative log file names
   * and is passed to the component class loader.
   */
  private String configFileDir;
  private boolean noPrompt;
  private boolean noConsole;
  private boolean noHup;
  private String mainModuleName;
  private String runtimeModuleName;
  /**
   * Dot-prefixed keys from the main module's module.properties, filled by checkModuleProperties.
   * run looks up each setting here before falling back to defaultProps.
   */
  private Properties moduleProps = new Properties();
  /**
   * Dot-prefixed keys from the runtime module's module.properties, used when moduleProps lacks a
   * key.
   */
  private Properties defaultProps = new Properties();
  
  // Static launch() method
  // ----------------------

  public static boolean launch(String args[], Properties modules,
                               BufferedReader consoleIn, PrintStream consoleOut,
                               Map<String, File> existingModuleFiles,
                               Map<String, File> existingModuleAliases,
                               ArrayList<File> libExtModuleFiles,
                               String moduleError) {
    // The log must exist before the launcher is created, because every step of run reports through
    // it. Both the LogImpl static and this class's static field refer to the same instance.
    LogImpl.log = new LogImpl();
    log = LogImpl.log;
    LauncherImpl launcher = new LauncherImpl();
    boolean restart = false;
    try {
      // run returns the restart flag from the runtime. Errors raised as LogErrorException or
      // LogFatalException end with exit status 1, and any other throwable prints its stack trace
      // and exits with -1.
      restart = launcher.run(args, modules, consoleIn, consoleOut, existingModuleFiles,
                             existingModuleAliases, libExtModuleFiles, moduleError);
    }
    catch (LogErrorException e) {
      log.systemExit(1);
    }
    catch (LogFatalException e) {
      log.systemExit(1);
    }
    catch (Throwable t) {
      log.printStackTrace(t);
      log.systemExit(-1);
    }
    // Reached after run returns, or after one of the exit calls above returns. It releases the jar
    // files held by the component class loader before the caller possibly launches again.
    launcher.closeJarFiles();
    launcher = null;
    log = null;
    return restart;
  }

  /**
   * Detected from the java.runtime.name system property; a missing property counts as not Android.
   */
  private static boolean isAndroid() {
    String runtimeName = System.getProperty("java.runtime.name");
    return runtimeName != null && runtimeName.startsWith("Android Runtime");
  }

  // Constructor and initialization
  // ------------------------------

  private LauncherImpl() {
    // Only the parent of this loader is handed to ComponentClassLoader, and the loader itself is
    // used as the component loader only on Android.
    baseClassLoader = LauncherImpl.class.getClassLoader();
    props = new Properties();
  }

  // Launcher run() method
  // ---------------------

  // Entry point for all Launcher processing.
  private boolean run(String args[], Properties modules, BufferedReader consoleIn,
                      PrintStream consoleOut, Map<String, File> existingModuleFiles,
                      Map<String, File> existingModuleAliases,
                      ArrayList<File> libExtModuleFiles, String moduleError) {
    // Set before any option is parsed, so a --console option handled in parseConsoleOptions can
    // replace this stream.
    log.setConsoleOutput(consoleOut);
    // Copied into an ArrayList because the parse methods remove consumed entries, and the
    // fixed-size list from Arrays.asList would throw UnsupportedOperationException on remove.
    ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
    // Logging and console flags are applied first so that they already affect messages written
    // during the module scan.
    parseConsoleOptions(argList);

    // Module files directly inside this directory are later left out of libExtLocations.
    String libExtDirName = modules.getProperty(".libExtDir");
    if (libExtDirName != null) {
      props.setProperty(".libExtDir", libExtDirName);
      libExtDirFile = new File(libExtDirName);
    }
    
    // The spec is used as a key into existingModuleAliases; when the modules lack .mainModule, the
    // key "midaza-*.jar" is looked up.
    String mainModuleSpec = modules.getProperty(".mainModule");
    if (mainModuleSpec == null)
      mainModuleSpec = "midaza-*.jar";

    String relaunch = modules.getProperty(".relaunch");
    if (relaunch != null) {
      props.setProperty(".relaunch", relaunch);
    }

    // Module files are listed with the alias files first and the library extension files after
    // them. builtinCount marks the boundary: with 3 alias files and 2 extension files, indices 0
    // to 2 are built in and go to mainLocations and get their module.properties checked, while
    // indices 3 and 4 only feed libExtLocations.
    ArrayList<String> mainLocations = new ArrayList<String>();
    ArrayList<String> libExtLocations = new ArrayList<String>();
    ArrayList<File> newModuleFiles = new ArrayList<File>();
    newModuleFiles.addAll(existingModuleAliases.values());
    int builtinCount = newModuleFiles.size();
    newModuleFiles.addAll(libExtModuleFiles);

    // Set the names of the main module and the runtime module
    if (mainModuleSpec != null) {
      // Both names must be known before the scan loop, because checkModuleProperties compares each
      // module's file name with them to decide whether its dot keys go into moduleProps or
      // defaultProps.
      File mainModuleFile = existingModuleAliases.get(mainModuleSpec);
      if (mainModuleFile != null)
        mainModuleName = mainModuleFile.getName();
    }
    File runtimeModuleFile = existingModuleAliases.get("midaza-*");
    if (runtimeModuleFile != null)
      runtimeModuleName = runtimeModuleFile.getName();
    else
      log.error("Runtime module not found");

    // Gather module file info and properties
    for (int i = 0; i < newModuleFiles.size(); i++) {
      File moduleFile = newModuleFiles.get(i);
      String filename = moduleFile.getName();
      int length = filename.length();
      // The suffix test ignores case and needs a name longer than the suffix, so "Lib.JAR" passes
      // while a file named just ".jar" does not. The suffix check here alone decides how the file
      // is handled; its content is not inspected.
      boolean isJAR = moduleFile.isFile() && length > 4 && ".jar".equals(filename.substring(length - 4).toLowerCase());
      boolean isZIP = moduleFile.isFile() && length > 4 && ".zip".equals(filename.substring(length - 4).toLowerCase());

      if (!isJAR && !isZIP) {
        log.error("Invalid module file " + moduleFile);
        continue;
      }
      String moduleFileLocation = moduleFile.getAbsolutePath();
      // Only built-in modules contribute to mainLocations, which becomes the search path when
      // every module check passes.
      if (i < builtinCount)
        mainLocations.add(moduleFileLocation);

      // Don't include this location in searches if it's in the default library extensions directory.
      if (!moduleFile.getParentFile().equals(libExtDirFile))
        libExtLocations.add(moduleFileLocation);
      // Both jar and zip modules are opened as zip archives, to list nested jars or to read
      // module.properties.
      ZipFile zipFile = null;
      try {
        zipFile = new ZipFile(moduleFile);
      }
      catch (IOException e) {
        log.error("Error opening module zip file " + moduleFile + ": " + e);
      }

      // Find jar files stored in the zip file.
      if (isZIP) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
          ZipEntry entry = entries.nextElement();
          String entryName = entry.getName();
          int entryLength = entryName.length();
          if (entryLength > 4 && ".jar".equals(entryName.substring(entryLength - 4).toLowerCase())) {
            // Each nested jar becomes a URL of the form jar:zipjar:<module URI>?/<entry>!/. For
            // example, entry lib/a.jar in /opt/m.zip gives
            // "jar:zipjar:file:/opt/m.zip?/lib/a.jar!/".
            String entryLocation = "jar:zipjar:" + moduleFile.toURI() + "?/" + entryName + "!/";
            if (i < builtinCount)
              mainLocations.add(entryLocation);

            // See above.
            if (!moduleFile.getParentFile().equals(libExtDirFile))
              libExtLocations.add(entryLocation);
          }

          // Validate main module if it's in a .zip file.
          if (i < builtinCount && "module.properties".equals(entryName)) {
            // Only the first error is kept, whether it came from the caller or from an earlier
            // module, because later results do not replace a non-null moduleError.
            String result = checkModuleProperties(zipFile, entry, filename, existingModuleAliases);
            if (moduleError == null)
              moduleError = result;
          }
        }
      }
      else if (i < builtinCount) {
        // A built-in jar module is checked only if it has module.properties at its root; without
        // one it passes.
        ZipEntry entry = zipFile.getEntry("module.properties");
        if (entry != null) {
          String result = checkModuleProperties(zipFile, entry, filename, existingModuleAliases);
          if (moduleError == null)
            moduleError = result;
        }
      }
      try {
        zipFile.close();
      }
      catch (IOException e) {
        log.error("Error closing module zip file " + moduleFile + ": " + e);
      }
    }
    // Each launcher setting is looked up in the main module's properties and then in the runtime
    // module's defaults. A value missing from both is reported as an error.
    String programName = moduleProps.getProperty(".programName");
    if (programName == null)
      programName = defaultProps.getProperty(".programName");
    if (programName == null)
      log.error("No value found for .programName property");
    log.setProgramName(programName);

    String version = moduleProps.getProperty(".version");
    if (version == null)
      version = defaultProps.getProperty(".version");
    if (version == null)
      log.error("No value found for .version property");

    String copyright = moduleProps.getProperty(".copyright");
    if (copyright == null)
      copyright = defaultProps.getProperty(".copyright");
    if (copyright == null)
      log.error("No value found for .copyright property");

    String configFileName = moduleProps.getProperty(".configFile");
    if (configFileName == null)
      configFileName = defaultProps.getProperty(".configFile");
    if (configFileName == null)
      log.error("No value found for .configFile property");

    String defaultPropsName = moduleProps.getProperty(".defaultProps");
    if (defaultPropsName == null)
      defaultPropsName = defaultProps.getProperty(".defaultProps");
    if (defaultPropsName == null)
      log.error("No value found for .defaultProps property");

    String defaultLogFile = moduleProps.getProperty(".defaultLogFile");
    if (defaultLogFile == null)
      defaultLogFile = defaultProps.getProperty(".defaultLogFile");
    if (defaultLogFile == null)
      log.error("No value found for .defaultLogFile property");

    // This local shadows the field of the same name. Beyond the two module property sets, it falls
    // back to the launcher's modules properties and finally to the current directory ".". The
    // field is only set when openConfigFile or createConfigFile runs with this value.
    String configFileDir = moduleProps.getProperty(".configDir");
    if (configFileDir == null)
      configFileDir = defaultProps.getProperty(".configDir");
    if (configFileDir == null)
      configFileDir = modules.getProperty(".configDir");
    if (configFileDir == null)
      configFileDir = ".";

    // The event handler and the extension names are optional, so no error is logged when they are
    // absent.
    String eventHandlerClassName = moduleProps.getProperty(".launcherEventHandler");
    if (eventHandlerClassName == null)
      eventHandlerClassName = defaultProps.getProperty(".launcherEventHandler");

    String launcherExtClassNames = moduleProps.getProperty(".launcherExt");
    if (launcherExtClassNames == null)
      launcherExtClassNames = defaultProps.getProperty(".launcherExt");

    // These values are stored before the config file is loaded, so a config file entry with the
    // same key replaces them.
    props.setProperty(".programName", programName);
    props.setProperty(".version", version);
    props.setProperty(".copyright", copyright);
    aboutInfo = programName + " " + version + ", " + copyright;
    props.setProperty(".aboutInfo", aboutInfo);
    props.setProperty(".defaultLogFile", defaultLogFile);

    String runtimeVersion = modules.getProperty(".runtimeVersion");
    // An empty .runtimeVersion is treated the same as a missing one.
    if (runtimeVersion == null || "".equals(runtimeVersion))
      log.error("No value found for .runtimeVersion property");
    props.setProperty(".runtimeVersion", runtimeVersion);

    // Extension names from the module properties are added before any names from
    // launcherext.config files, so they are instantiated first.
    addLauncherExtensionNames(launcherExtClassNames);

    // openConfigFile records the directory and file even when the file cannot be opened. When it
    // returns null, an empty config file is created in the same place.
    InputStream inputStream = openConfigFile(configFileDir, configFileName);
    if (inputStream != null) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      try {
        props.load(reader);
      }
      catch (IOException e) {
        log.error("Unable to read configuration file " + configFile.getAbsolutePath());
      }
      finally {
        try {
          reader.close();
        }
        catch (IOException e1) {
        }
      }
    }
    else {
      configFile = createConfigFile(configFileDir, configFileName);
      if (configFile == null)
        log.error("Unable to create configuration file");
    }
    props.setProperty(".configFile", configFile.getAbsolutePath());
    props.setProperty(".configDir", this.configFileDir);

    ArrayList<String> configFileArgs = new ArrayList<String>();
    // A .options value in the config file is split into extra arguments. It is kept as
    // .configOptions and removed from props, so the .options check after the properties file is
    // loaded sees only a value from that file.
    String configOptions = props.getProperty(".options");
    if (configOptions != null) {
      props.setProperty(".configOptions", configOptions);
      props.remove(".options");
      configFileArgs.addAll(tokenize(configOptions));
    }
    // Console flags found in the config file's options take effect here, after the command line's.
    parseConsoleOptions(configFileArgs);
    // Both the command line and the config file may give --path, since both calls pass true.
    // Command-line locations come first in the search order.
    ArrayList<String> pathLocations = parsePathOption(argList, COMMAND_LINE, true);
    pathLocations.addAll(parsePathOption(configFileArgs, CONFIG_FILE, true));

    // Build configuration
    if (!isAndroid()) {
      // Add extra jar files in any directories on path.
      for (int i = 0; i < pathLocations.size(); i++) {
        File path = new File(pathLocations.get(i));
        if (path.isDirectory()) {
          // Each directory on the path is expanded in place: its .jar files are inserted right
          // after it, and i moves past them so they are not scanned again. For example, [dirA,
          // x.jar] with dirA holding a.jar and b.jar becomes [dirA, a.jar, b.jar, x.jar]; the
          // directory itself stays in the list.
          File[] filesInDir = path.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
              String filename = pathname.getName();
              int length = filename.length();
              return pathname.isFile() && length > 4 && ".jar".equals(filename.substring(length - 4).toLowerCase());
            }
          });
          for (File file: filesInDir)
            pathLocations.add(++i, file.getAbsolutePath());
        }
      }

      // When any module check failed, the built-in list is replaced by libExtLocations, which
      // holds every scanned location whose file is not directly in the library extensions
      // directory.
      if (moduleError == null)
        pathLocations.addAll(mainLocations);
      else
        pathLocations.addAll(libExtLocations);

      // Create locations and log them.
      URL[] locations = new URL[pathLocations.size()];
      String location = null;
      try {
        for (int i = 0; i < pathLocations.size(); i++) {
          location = pathLocations.get(i);
          // Strings starting with file:, jar: or http: are used as URLs. Anything else is treated
          // as a file path and turned into an absolute file URL, so "lib/x.jar" becomes a file:
          // URL under the current directory.
          if (!location.startsWith("file:") && !location.startsWith("jar:") && !location.startsWith("http:")) {
            locations[i] = new File(location).toURI().toURL();
          }
          else {
            locations[i] = new URL(location);
          }
          log.debug("added path location: " + location);
        }
      }
      catch (MalformedURLException e) {
        // location still holds the string that failed, so the message names it.
        log.fatalEx("Incorrect format for path location " + location, e);
      }
      ComponentClassLoader componentClassLoader = new ComponentClassLoader(locations,
                                                                           baseClassLoader.getParent(),
                                                                           this.configFileDir,
                                                                           log);
      componentClassLoader.init();
      this.componentClassLoader = componentClassLoader;
    }
    else
      this.componentClassLoader = baseClassLoader;

    // Look for launcherext.config files in all resources
    ArrayList<URL> extLocations = new ArrayList<URL>();
    try {
      // An IOException here leaves extLocations empty, so only names from the module properties
      // are loaded.
      Enumeration resources = componentClassLoader.getResources(LAUNCHEREXT_CONFIG);
      extLocations.addAll(Collections.list(resources));
    }
    catch (IOException e) {
      // No additional launcher extensions.
    }

    // Iterate on all the extension files
    for (URL location: extLocations) {
      Properties extProps = new Properties();
      try {
        InputStream launcherStream = location.openStream();
        // The stream is closed through the reader in the finally block. Read failures are ignored,
        // and whatever was loaded, possibly nothing, is still passed to addLauncherExtensions.
        BufferedReader reader = new BufferedReader(new InputStreamReader(launcherStream, UTF8_CHARSET));
        try {
          extProps.load(reader);
        }
        catch (IOException e) {
          // Ignore errors
        }
        finally {
          reader.close();
        }
      }
      catch (IOException e) {
        // Ignore errors
      }
      addLauncherExtensions(extProps);
    }
    for (String className: extClasses) {
      // Each extension is created through Factory with a no-argument constructor on the component
      // class loader, so it can come from any path location. It is initialized before it is
      // stored.
      LauncherExtension launcherExt = (LauncherExtension)Factory.newInstance(
          componentClassLoader, className, new Object[]{}, new Class[]{}, LauncherExtension.class,
          log);
      launcherExt.init(log);
      extList.add(launcherExt);
      // When the configured event handler class is also an extension, the same instance serves
      // both roles instead of being created twice.
      if (className.equals(eventHandlerClassName)) {
        if (launcherExt instanceof LauncherEventHandler)
          launcherEvent = (LauncherEventHandler)launcherExt;
        else
          log.error("Type " + className + " can't be used as LauncherEventHandler");
      }
    }
    // A handler that is not among the extensions gets its own instance here.
    if (eventHandlerClassName != null && launcherEvent == null) {
      launcherEvent = (LauncherEventHandler)Factory.newInstance(
          componentClassLoader, eventHandlerClassName, new Object[]{},
          new Class[]{}, LauncherEventHandler.class, log);
      launcherEvent.init(log);
    }

    // --help is handled only after the extensions and the handler exist, so showHelp can include
    // their help text and filtering. A --help in the config file is reported as an error.
    parseHelpOption(argList, COMMAND_LINE, true);
    parseHelpOption(configFileArgs, CONFIG_FILE, false);
    // A --props in the config file is accepted and removed, but its value is dropped; only the
    // command-line value chosen on the next line is used.
    parsePropsOption(configFileArgs, CONFIG_FILE, true);
    String propsOptionLocation = parsePropsOption(argList, COMMAND_LINE, true);
    String propsFileLocation = null;
    // A --props value of "-" turns the properties file off. Otherwise the given name, or the
    // default name, is used, and a name without a dot gets ".properties" added: "myapp" becomes
    // "myapp.properties", while "my.cfg" stays as it is.
    if (!"-".equals(propsOptionLocation)) {
      propsFileLocation = (propsOptionLocation != null) ? propsOptionLocation : defaultPropsName;
      if (!propsFileLocation.contains("."))
        propsFileLocation = propsFileLocation + ".properties";
    }
    String finalPropsFile = null;
    if (propsFileLocation != null) {
      // The properties file is found as a resource, so every location on the component class
      // loader is searched. It is opened only when the resource URI can be turned into a File, and
      // any exception on the way leaves the stream null.
      URL resource = componentClassLoader.getResource(propsFileLocation);
      FileInputStream propsFileStream = null;
      if (resource != null) {
        try {
          File propsFile = new File(resource.toURI());
          propsFileStream = new FileInputStream(propsFile);
          finalPropsFile = propsFile.getAbsolutePath();
        }
        catch (Exception e) {
          // Throw an error if the file is specified on the command line.
        }
      }
      if (propsFileStream != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(propsFileStream));
        try {
          props.load(reader);
          // .propsFile is recorded only after a successful load. Values from this file replace
          // config file values with the same key.
          props.setProperty(".propsFile", finalPropsFile);
        }
        catch (IOException e) {
          log.error("Error loading properties from file " + propsFileLocation);
        }
        finally {
          try {
            reader.close();
          }
          catch (IOException e) {
          }
        }
      }
      else if (propsOptionLocation != null) {
        log.error("Properties file not found: " + propsFileLocation);
      }
    }
    log.debug("Config file is " + props.getProperty(".configFile"));
    log.debug("Properties file is " + props.getProperty(".propsFile"));

    // The package lists come from the merged settings and are split by tokenize. They are passed
    // to the custom loader, which does not exist on Android.
    if (!isAndroid()) {
      String parentPackages = props.getProperty(".parentPackages");
      if (parentPackages != null) {
        for (String packageName: tokenize(parentPackages))
          ((ComponentClassLoader)componentClassLoader).addParentPackage(packageName);
      }
      String localPackages = props.getProperty(".localPackages");
      if (localPackages != null) {
        for (String packageName: tokenize(localPackages))
          ((ComponentClassLoader)componentClassLoader).addLocalPackage(packageName);
      }
    }

    ArrayList<String> propsFileArgs = new ArrayList<String>();
    // This .options can only come from the properties file, because the config file's .options was
    // removed earlier. --path, --help and --props are reported as not valid here, and the path
    // list that is returned is discarded.
    String propsOptions = props.getProperty(".options");
    if (propsOptions != null) {
      log.debug("found .options in properties file");
      propsFileArgs.addAll(tokenize(propsOptions));
      parseConsoleOptions(propsFileArgs);
      parsePathOption(propsFileArgs, PROPS_FILE, false);
      parseHelpOption(propsFileArgs, PROPS_FILE, false);
      parsePropsOption(propsFileArgs, PROPS_FILE, false);
    }

    // noHup may have been set by the command line, the config file or the properties file.
    if (noHup)
      Signals.ignoreHup(log);

    // Options run in the order config file, properties file, command line. So for single-value
    // options such as --logLevel the command line wins, and a --set on the command line overrides
    // the same key set earlier.
    ArrayList<String> allArgs = new ArrayList<String>();
    addOptions(allArgs, configFileArgs, "config file");
    addOptions(allArgs, propsFileArgs, "properties file");
    addOptions(allArgs, argList, "command line");

    // Iterate on all the options and set properties and start component
    String logLevelValue = null;
    String logFileValue = null;
    String logPrefixValue = null;
    ArrayList<ArrayList<String>> startCommands = new ArrayList<ArrayList<String>>();
    boolean optionsEnded = false;
    for (int i = 0; ; i++) {
      // endOptions is called once, when the index first reaches the end. If the handler appends
      // arguments, the size grows and the loop goes on to process them.
      if (i == allArgs.size() && !optionsEnded) {
        optionsEnded = true;
        if (launcherEvent != null)
          launcherEvent.endOptions(allArgs);
      }
      if (i == allArgs.size())
        break;
      optionFound = true;
      // filterOption may change or remove the current argument, so the size is checked again
      // before the argument is read.
      if (launcherEvent != null)
        launcherEvent.filterOption(allArgs, i);
      if (i == allArgs.size())
        break;
      // --start takes every following argument up to the next "--" argument. For example, "--start
      // type=a x=1 --set y=2" yields the command [--start, type=a, x=1], and the loop then handles
      // --set.
      if ("--start".equals(allArgs.get(i))) {
        ArrayList<String> startCommand = new ArrayList<String>();
        startCommand.add(allArgs.get(i));
        while (i < allArgs.size() - 1 && !allArgs.get(i + 1).startsWith("--")) {
          i++;
          startCommand.add(allArgs.get(i));
        }
        if (startCommand.size() == 1)
          log.error("No properties specified for --start");
        startCommands.add(startCommand);
      }
      else if ("--set".equals(allArgs.get(i))) {
        int start = i;
        while (i < allArgs.size() - 1 && !allArgs.get(i + 1).startsWith("--")) {
          i++;
          // Each key=value pair is written to props right away, so later --set options override
          // earlier ones.
          setProperty(allArgs.get(i));
        }
        if (i == start)
          log.error("No properties specified for --set");
      }
      else if ("--context".equals(allArgs.get(i))) {
        ArrayList<String> contextCommand = new ArrayList<String>();
        contextCommand.add(allArgs.get(i));
        while (i < allArgs.size() - 1 && !allArgs.get(i + 1).startsWith("--")) {
          if (allArgs.get(i + 1).startsWith("type="))
            log.error("Can't set \"type\" property using --context");
          i++;
          contextCommand.add(allArgs.get(i));
        }
        startCommands.add(contextCommand);
      }
      else if ("--logLevel".equals(allArgs.get(i))) {
        // The value must not be missing and must not start with "--". If the option is repeated,
        // the last value wins.
        if (i + 1 >= allArgs.size() || allArgs.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + allArgs.get(i));
        i++;
        logLevelValue = allArgs.get(i);
      }
      else if ("--logFile".equals(allArgs.get(i))) {
        if (i + 1 >= allArgs.size() || allArgs.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + allArgs.get(i));
        i++;
        logFileValue = allArgs.get(i);
      }
      else if ("--logPrefix".equals(allArgs.get(i))) {
        if (i + 1 >= allArgs.size() || allArgs.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + allArgs.get(i));
        i++;
        logPrefixValue = allArgs.get(i);
      }
      else {
        // Unknown options are offered to the extensions in load order. processOption returns -1 to
        // decline, or else the index of the first argument it did not consume. For example, an
        // extension that takes "--foo bar" at i = 4 returns 6, i becomes 5, and the loop's
        // increment moves to 6.
        int result = -1;
        for (LauncherExtension launcherExt: extList) {
          result = launcherExt.processOption(allArgs, i);
          if (result != -1) {
            i = result - 1; // Decrement is because of the loop's i++.
            break;
          }
        }
        if (result == -1)
          log.error("Unknown option: " + allArgs.get(i));
      }
    }
    // Reached with optionFound false only when no argument came from any source, and then help is
    // shown.
    if (!optionFound)
      showHelp();
    if (startCommands.size() == 0)
      log.error("No components to start");
    if (noPrompt)
      props.setProperty(".noPrompt", "true");
    // The runtime must exist before initContext is called on the root context. The log settings
    // below are applied after both, so they can go through the context's property checks.
    rootContext = new RootContextImpl(props, componentClassLoader);
    rootContext.init(log, null);
    runtime = new RuntimeImpl(
        log, rootContext, props, existingModuleFiles, existingModuleAliases,
        libExtModuleFiles, moduleError);
    runtime.init();
    rootContext.initContext(runtime);
    if (logLevelValue != null) {
      // A non-empty result string means the context rejected the value. It is shown as a warning,
      // and the existing logLevel property is used instead.
      String result = rootContext.setProperty("logLevel", logLevelValue, null);
      if (!"".equals(result)) {
        log.println("Warning: " + result);
        logLevelValue = null;
      }
    }
    if (logLevelValue == null) {
      logLevelValue = rootContext.getProperty("logLevel", null);
      String result;
      // An existing non-empty logLevel property is applied to the log. Otherwise the log's current
      // level is written into the context, so the property matches the level in use.
      if (logLevelValue != null && !"".equals(logLevelValue)) {
        result = log.setLevel(logLevelValue);
      }
      else {
        result = rootContext.setProperty("logLevel", log.getLevel(), null);
      }
      if (!"".equals(result))
        log.println("Warning: " + result);
    }
    if (logFileValue != null) {
      String result = rootContext.setProperty("logFile", logFileValue, null);
      if (!"".equals(result)) {
        log.println("Warning: " + result);
        logFileValue = null;
      }
    }
    if (logFileValue == null) {
      logFileValue = rootContext.getProperty("logFile", null);
      String result;
      if (logFileValue != null && !"".equals(logFileValue)) {
        File logFileFile;
        // A value of "-" passes a null file to setFile. A relative name is resolved against the
        // config directory, so "run.log" with config directory "/home/u/.app" becomes
        // "/home/u/.app/run.log".
        if ("-".equals(logFileValue)) {
          logFileFile = null;
        }
        else {
          logFileFile = new File(logFileValue);
          if (!logFileFile.isAbsolute())
            logFileFile = new File(this.configFileDir, logFileValue);
        }
        // When the launcher was relaunched, the log file is appended to rather than replaced.
        boolean append = "true".equals(relaunch);
        result = log.setFile(logFileFile, append);
      }
      else {
        // With no log file setting, only the default name is stored as the context property here.
        result = rootContext.setProperty("logFile", defaultLogFile, null);
      }
      if (!"".equals(result))
        log.println("Warning: " + result);
    }
    // A --logPrefix value goes to the context, while a .logPrefix setting is given straight to the
    // log.
    if (logPrefixValue != null) {
      rootContext.setProperty("logPrefix", logPrefixValue, null);
    }
    else {
      logPrefixValue = props.getProperty(".logPrefix");
      if (logPrefixValue != null && !"".equals(logPrefixValue))
        log.setPrefix(logPrefixValue);
    }
    if (noConsole)
      log.println("~-~", null);

    // Send message to console with version etc
    try {
      String aboutInfo = runtime.getAboutInfo();
      // The about text is logged line by line. "A\nB" gives "A" and "B", and a trailing newline
      // adds no empty line because start then equals the length.
      int start = 0;
      while (start < aboutInfo.length()) {
        int end = aboutInfo.indexOf('\n', start);
        if (end == -1)
          end = aboutInfo.length();
        String oneLine = aboutInfo.substring(start, end);
        log.info(oneLine);
        start = end + 1;
      }
    }
    catch (RuntimeActionException e) {
      log.error(e.getMessage());
    }

    // getJavaProperty turns missing system properties into empty strings, so these lines never
    // contain "null".
    String javaRuntimeName = getJavaProperty("java.runtime.name") +
                         " (build " + getJavaProperty("java.runtime.version") + ")";
    log.warning(javaRuntimeName);
    String javaVMName = getJavaProperty("java.vm.name") +
                    " (build " + getJavaProperty("java.vm.version") + ", " + getJavaProperty("java.vm.info") + ")";
    log.warning(javaVMName);
    String javaClassPath = "classpath: " + getJavaProperty("java.class.path");
    log.debug(javaClassPath);

    // With a console, the reader is handed to the log. --quiet sets both noConsole and quiet mode,
    // and only then are System.in and System.out closed.
    if (!noConsole)
      log.setConsoleReader(consoleIn);
    else if (log.isQuiet()) {
      try {
        System.in.close();
      }
      catch (IOException e) {
        log.fatalEx("Error closing System.in: ", e);
      }
      System.out.close();
    }

    Context context = null;
    // Start commands run in option order. A --start uses the current context, and an empty one is
    // created if no --context came before it; a --context replaces the current context for the
    // --start commands after it. For example, "--start a --context x=1 --start b" puts a in an
    // empty context and b in the context with x=1.
    for (ArrayList<String> startCommand: startCommands) {
      String showStr = "";
      for (String arg: startCommand)
        showStr += (arg + " ");
      log.debug("creating component: "  + showStr);
      // The first token is removed so that only the key=value arguments reach createComponent or
      // createContext.
      if ("--start".equals(startCommand.remove(0))) {
        if (context == null)
          context = rootContext.createContext(new ArrayList<String>());
        Component component = context.createComponent(startCommand, Component.class);
        context.addComponent(component);
        // Components that implement RuntimeEvents are registered so the runtime can deliver events
        // to them.
        if (component instanceof RuntimeEvents)
          runtime.addEventListener((RuntimeEvents)component);
      }
      else
        context = rootContext.createContext(startCommand);
    }
    // The console service is requested by class name before the runtime runs; the returned object
    // is not kept.
    runtime.getService("org.midaza.lib.ConsoleService", RuntimeEvents.class);
    // The runtime's result is the restart flag returned to launch. The SIGHUP handling set up
    // earlier is reset afterwards.
    boolean restart = runtime.run();
    if (noHup)
      Signals.resetHup(log);
    return restart;
  }

  private static String getJavaProperty(String name) {
    String property = System.getProperty(name);
    return (property != null) ? property : "";
  }

  /**
   * Returns an error message, or null when the module passes its checks. While scanning the keys,
   * it also copies dot-prefixed keys into moduleProps or defaultProps when moduleName equals the
   * main or runtime module's file name. Because it returns at the first malformed requires or
   * conflict entry, keys not yet visited are not copied.
   */
  private String checkModuleProperties(ZipFile zipFile, ZipEntry entry, String moduleName,
                                       Map<String, File> existingModuleAliases) {
    Properties moduleProperties = new Properties();
    InputStream entryStream = null;
    String error = null;
    try {
      entryStream = zipFile.getInputStream(entry);
      entryStream = new BufferedInputStream(entryStream);
      moduleProperties.load(entryStream);
    }
    catch (Exception e) {
      // Any failure while loading becomes the returned message. A failure to close is reported
      // only when reading succeeded.
      error = "Error reading module.properties in module file " + zipFile.getName() + ": " + e;
    }
    finally {
      if (entryStream != null) {
        try {
          entryStream.close();
        }
        catch (IOException e) {
          if (error == null)
            error = "Error closing module file " + zipFile.getName() + ": " + e;
        }
      }
    }
    if (error != null)
      return error;
    ArrayList<String> moduleRequires = new ArrayList<String>();
    ArrayList<String> moduleDisallows = new ArrayList<String>();
    for (String propName: moduleProperties.stringPropertyNames()) {
      // Key names are compared case-insensitively, so "Module.Requires" is handled as a
      // requirement.
      String propCompare = propName.toLowerCase();
      String moduleItem = null;
      if ("module.requires".equals(propCompare)) {
        moduleItem = parseModuleProperty(moduleProperties.getProperty(propName), moduleRequires);
      }
      if ("module.conflict".equals(propCompare)) {
        moduleItem = parseModuleProperty(moduleProperties.getProperty(propName), moduleDisallows);
      }
      if (moduleItem != null) {
        return "Syntax error in module.properties for " + moduleName + ": incorrect name " + moduleItem;
      }
      if (moduleName.equals(mainModuleName) && propName.startsWith(".")) {
        moduleProps.setProperty(propName, moduleProperties.getProperty(propName));
      }
      if (moduleName.equals(runtimeModuleName) && propName.startsWith(".")) {
        defaultProps.setProperty(propName, moduleProperties.getProperty(propName));
      }
    }
    // Requirements default to {ge}; a leading operator of exactly four characters is stripped. For
    // example, "{lt}foo-2.0" looks up key "foo-*", and an installed foo-1.5.jar gives
    // compareVersion("1.5", "2.0") < 0, which satisfies it. A required module that is not
    // installed fails the check.
    for (int i = 0; i < moduleRequires.size(); i++) {
      String moduleName1 = moduleRequires.get(i);
      String operator = "{ge}";
      if (moduleName1.startsWith("{lt}") ||
              moduleName1.startsWith("{le}") ||
              moduleName1.startsWith("{eq}") ||
              moduleName1.startsWith("{ge}") ||
              moduleName1.startsWith("{gt}")) {
        operator = moduleName1.substring(0,4);
        moduleName1 = moduleName1.substring(4);
      }
      String moduleVersion = getModuleVersion(moduleName1);
      File checkFile = existingModuleAliases.get(getModuleKey(moduleName1));
      boolean result = false;
      if (checkFile != null) {
        String checkFileName = checkFile.getName();
        String installedVersion = getModuleVersion(checkFileName);
        result = compareModuleVersion(installedVersion, moduleVersion, operator);
      }
      if (!result) {
        return "Module '" + moduleName + "' requires module '" + moduleName1 + "'";
      }
    }
    // Conflicts default to {eq} and are checked only against installed modules. For example,
    // "bar-1.0" conflicts with an installed bar-1.0.jar but not with bar-1.1.jar.
    for (int i = 0; i < moduleDisallows.size(); i++) {
      String moduleName1 = moduleDisallows.get(i);
      String operator = "{eq}";
      if (moduleName1.startsWith("{lt}") ||
              moduleName1.startsWith("{le}") ||
              moduleName1.startsWith("{eq}") ||
              moduleName1.startsWith("{ge}") ||
              moduleName1.startsWith("{gt}")) {
        operator = moduleName1.substring(0,4);
        moduleName1 = moduleName1.substring(4);
      }
      String moduleVersion = getModuleVersion(moduleName1);
      File checkFile = existingModuleAliases.get(getModuleKey(moduleName1));
      if (checkFile != null) {
        String checkFileName = checkFile.getName();
        String installedVersion = getModuleVersion(checkFileName);
        boolean result = compareModuleVersion(installedVersion, moduleVersion, operator);
        if (result) {
          return "Module '" + moduleName + "' conflicts with module '" + checkFileName + "'";
        }
      }
    }
    return null;
  }

  /**
   * Splits a comma-separated list and returns the first entry that is malformed, or null when all
   * are valid. Each valid entry is added in lower case with any .jar or .zip suffix removed. An
   * entry needs a numeric version after its last '-'. If its base name ends with ')', the '(' must
   * sit exactly one character before it and not at the start, as in "foo(x)-1.0". An empty entry
   * between commas has no version, so it is returned as malformed.
   */
  private String parseModuleProperty(String realProperty, ArrayList<String> moduleProperty) {
    for (int pos = 0; pos < realProperty.length(); ) {
      int nextPos = realProperty.indexOf(',', pos);
      if (nextPos == -1)
        nextPos = realProperty.length();
      String moduleName = realProperty.substring(pos, nextPos).trim();
      String version = getModuleVersion(moduleName);
      if (version == null) {
        return moduleName;
      }
      String compareProperty = moduleName;
      // versionPos is taken before the suffix is removed, but removing characters from the end
      // leaves this position valid in compareProperty.
      int versionPos = compareProperty.lastIndexOf('-');

      if (versionPos <= 0) {
        return moduleName;
      }
      else {
        int length = compareProperty.length();
        String extension = (length > 4) ? compareProperty.substring(length - 4).toLowerCase() : null;
        if (".jar".equals(extension) || ".zip".equals(extension)) {
          compareProperty = compareProperty.substring(0, compareProperty.length() - 4).toLowerCase();
        }
        else {
          compareProperty = compareProperty.toLowerCase();
        }
        String baseName = compareProperty.substring(0, versionPos);
        if (baseName.charAt(baseName.length() - 1) == ')') {
          int incPos = baseName.lastIndexOf('(');
          if (incPos <= 0 || incPos != baseName.length() - 3) {
            return moduleName;
          }
        }
      }
      moduleProperty.add(compareProperty);
      pos = nextPos + 1;
    }
    return null;
  }

  /**
   * Returns the text after the last '-' once a .jar or .zip suffix is removed, provided it is
   * non-empty and holds only digits and dots; otherwise it returns null. For example,
   * "foo-bar-1.2.jar" gives "1.2", while "foo-1.2b", "foo-" and "-1.0" give null.
   */
  private static String getModuleVersion(String moduleName) {
    int length = moduleName.length();
    String extension = (length > 4) ? moduleName.substring(length - 4).toLowerCase() : null;
    if (".jar".equals(extension) || ".zip".equals(extension)) {
      moduleName = moduleName.substring(0, moduleName.length() - 4);
    }
    int pos = moduleName.lastIndexOf('-');
    if (pos > 0 && pos < moduleName.length() - 1) {
      String baseVersion = moduleName.substring(pos + 1);
      for (int i = 0; i < baseVersion.length(); i++) {
        char ch = baseVersion.charAt(i);
        if (ch == '.' || ch >= '0' && ch <= '9') {

        }
        else {
          return null;
        }
      }
      return baseVersion;
    }
    return null;
  }

  /**
   * Replaces everything from the last '-' with "-*" to form the alias key, so "foo-bar-1.2"
   * becomes "foo-bar-*". The name must contain a '-', which parseModuleProperty already requires
   * of every entry.
   */
  private static String getModuleKey(String moduleName) {
    int versionPos = moduleName.lastIndexOf('-');
    return moduleName.substring(0, versionPos) + "-*";
  }

  /**
   * The first argument is the installed version. An unknown operator is logged and counts as not
   * matching.
   */
  private boolean compareModuleVersion(String moduleVersion1, String moduleVersion2, String operator) {
    if ("{lt}".equals(operator))
      return compareVersion(moduleVersion1, moduleVersion2) < 0;
    else if ("{le}".equals(operator))
      return compareVersion(moduleVersion1, moduleVersion2) <= 0;
    else if ("{eq}".equals(operator))
      return compareVersion(moduleVersion1, moduleVersion2) == 0;
    else if ("{ge}".equals(operator))
      return compareVersion(moduleVersion1, moduleVersion2) >= 0;
    else if ("{gt}".equals(operator))
      return compareVersion(moduleVersion1, moduleVersion2) > 0;
    else
      log.error("Module comparison failure for " + moduleVersion1 + " and " + moduleVersion2 + ": " + operator);
    return false;
  }

  /**
   * Compares dot-separated numeric segments from left to right, with an empty segment counting as
   * 0. The result is the difference of the first unequal pair, so "1.10" against "1.9" gives 1.
   * When all shared segments are equal, the version with more segments is larger regardless of
   * their values: "1.0" against "1.0.0" gives -1.
   */
  private static int compareVersion(String moduleVersion1, String moduleVersion2) {
    int pos1 = 0;
    int pos2 = 0;
    for (;;) {
      int nextPos1 = moduleVersion1.indexOf('.', pos1);
      if (nextPos1 == -1)
        nextPos1 = moduleVersion1.length();
      int nextPos2 = moduleVersion2.indexOf('.', pos2);
      if (nextPos2 == -1)
        nextPos2 = moduleVersion2.length();
      String numString1 = moduleVersion1.substring(pos1, nextPos1);
      String numString2 = moduleVersion2.substring(pos2, nextPos2);
      int num1 = 0;
      int num2 = 0;
      try {
        if (!"".equals(numString1))
          num1 = new Integer(numString1);
        if (!"".equals(numString2))
          num2 = new Integer(numString2);
      }
      catch (NumberFormatException e) {
        log.error("Version comparison failure for " + moduleVersion1 + " and "
                      + moduleVersion2);
      }
      if (num1 != num2) {
        return num1 - num2;
      }
      else if (nextPos1 == moduleVersion1.length()) {
        if (nextPos2 == moduleVersion2.length())
          return 0;
        else
          return -1;
      }
      else if (nextPos2 == moduleVersion2.length())
        return 1;
      pos1 = nextPos1 + 1;
      pos2 = nextPos2 + 1;
    }
  }

  /**
   * Public so that launch can call it after run. Only the custom loader holds jar files, so
   * nothing happens on Android.
   */
  public void closeJarFiles() {
    if (componentClassLoader instanceof ComponentClassLoader) {
      ((ComponentClassLoader)componentClassLoader).closeJarFiles();
    }
  }

  /**
   * The directory and file are stored before opening, so the create path and the read-error
   * message can use them even when this returns null. A missing or unreadable file gives null.
   */
  private InputStream openConfigFile(String configFileDir, String configFileName) {
    InputStream inputStream = null;
    try {
      this.configFileDir = configFileDir;
      configFile = new File(configFileDir, configFileName);
      inputStream = new FileInputStream(configFile);
    }
    catch (IOException e) {
      // Ignore, will return null
    }
    return inputStream;
  }

  /**
   * Creates the directory tree if needed and then an empty file; an existing file is kept and
   * returned. It returns null if the directories cannot be made or file creation throws. The field
   * is updated only once the directory exists.
   */
  private File createConfigFile(String configFileDir, String configFileName) {
    File configDir = new File(configFileDir);
    if (!configDir.isDirectory()) {
      if (!configDir.mkdirs())
        return null;
    }
    this.configFileDir = configFileDir;
    File configFile = new File(configFileDir, configFileName);
    try {
      configFile.createNewFile();
      return configFile;
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * Splits at the first '=', so "a=b=c" sets key "a" to "b=c". Entries without '=', with an empty
   * key such as "=x", or with an empty value such as "a=" are rejected.
   */
  private void setProperty(String name) {
    int index = name.indexOf("=");
    if (index == -1) {
      log.error("Incorrect syntax for property " + name);
      return;
    }
    else if (index == 0) {
      log.error("Missing name for property " + name);
      return;
    }
    else if (index == name.length() - 1) {
      log.error("Missing value for property " + name);
      return;
    }
    String propName = name.substring(0, index);
    String propValue = name.substring(index + 1, name.length());
    String debugInfo = "Launcher: setting property " + propName + " to value " + propValue;
    log.debug(debugInfo);
    props.setProperty(propName, propValue);
  }

  /**
   * Only the .launcherExt key of an extension config file is used; other keys are ignored.
   */
  private void addLauncherExtensions(Properties extProps) {
    String extClassNames = extProps.getProperty(".launcherExt");
    addLauncherExtensionNames(extClassNames);
  }

  private void addLauncherExtensionNames(String extClassNames) {
    if (extClassNames != null) {
      // A name seen before keeps its first position, so loading order follows first appearance.
      for (String className: tokenize(extClassNames)) {
        if (!extClasses.contains(className))
          extClasses.add(className);
      }
    }
  }

  /**
   * Removes each flag it handles and leaves the other entries for later parsers, stepping i back
   * after every removal so the entry that moves into place is checked. For example, [--debug,
   * --set, a=1] becomes [--set, a=1]. For --console, the value is removed before the flag.
   */
  private void parseConsoleOptions(ArrayList<String> options) {
    for (int i = 0; i < options.size(); i++) {
      if ("--warning".equals(options.get(i))) {
        log.setWarning(true);
        options.remove(i--);
        optionFound = true;
      }
      else if ("--verbose".equals(options.get(i))) {
        log.setVerbose(true);
        options.remove(i--);
        optionFound = true;
      }
      else if ("--debug".equals(options.get(i))) {
        log.setDebug(true);
        options.remove(i--);
        optionFound = true;
      }
      else if ("--trace".equals(options.get(i))) {
        log.setTrace(true);
        options.remove(i--);
        optionFound = true;
      }
      else if ("--console".equals(options.get(i))) {
        if (i + 1 >= options.size() || options.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + options.get(i));
        String value = options.remove(i + 1);
        if ("stdout".equals(value))
          log.setConsoleOutput(System.out);
        else if ("stderr".equals(value))
          log.setConsoleOutput(System.err);
        else
          log.error("Unknown option value '" + value + "' for " + options.get(i));
        options.remove(i--);
        optionFound = true;
      }
      else if ("--noprompt".equals(options.get(i))) {
        noPrompt = true;
        options.remove(i--);
        optionFound = true;
      }
      else if ("--noconsole".equals(options.get(i))) {
        noConsole = true;
        options.remove(i--);
        optionFound = true;
      }
      else if ("--quiet".equals(options.get(i))) {
        noConsole = true;
        log.setQuiet(true);
        options.remove(i--);
        optionFound = true;
      }
      else if ("--nohup".equals(options.get(i))) {
        noHup = true;
        options.remove(i--);
        optionFound = true;
      }
    }
  }

  /**
   * Removes every --path and the non-"--" arguments after it, and returns those values in order.
   * Repeated --path options accumulate. i is stepped back so the entry that moves into place is
   * checked.
   */
  private ArrayList<String> parsePathOption(ArrayList<String> options, String source, boolean commandLine) {
    ArrayList<String> result = new ArrayList<String>();
    for (int i = 0; i < options.size(); i++) {
      if ("--path".equals(options.get(i))) {
        if (!commandLine)
          log.error("--path option not valid" + source);
        options.remove(i);
        int pos = result.size();
        while (i < options.size() && !options.get(i).startsWith("--")) {
          result.add(options.remove(i));
        }
        if (result.size() == pos)
          log.error("Missing option value for --path" + source);
        optionFound = true;
        i--;
      }
    }
    return result;
  }

  /**
   * The --help entry is not removed, because showHelp ends the process with exit status 0.
   */
  private void parseHelpOption(ArrayList<String> options, String source, boolean commandLine) {
    for (int i = 0; i < options.size(); i++) {
      if ("--help".equals(options.get(i))) {
        if (!commandLine)
          log.error("--help option not valid" + source);
        showHelp();
        optionFound = true;
      }
    }
  }

  /**
   * Removes each --props and its value. If the option is repeated, the last value wins, and null
   * means the option was not given.
   */
  private String parsePropsOption(ArrayList<String> options, String source, boolean commandLine) {
    String result = null;
    for (int i = 0; i < options.size(); i++) {
      if ("--props".equals(options.get(i))) {
        if (!commandLine)
          log.error("--props option not valid" + source);
        options.remove(i);
        if (i < options.size() && !options.get(i).startsWith("--")) {
          result = options.remove(i);
        }
        else
          log.error("Missing option value for --props" + source);
        optionFound = true;
        i--;
      }
    }
    return result;
  }

  /**
   * Logs the options of one source and appends them. The source list itself is left unchanged.
   */
  private void addOptions(ArrayList<String> allArgs, ArrayList<String> args, String source) {
    String showArgs = "";
    for (String arg: args)
      showArgs += (arg + " ");
    log.debug("Options from " + source + ": " + showArgs);
    allArgs.addAll(args);
  }

  /**
   * The help text is a heading, then each extension's text, then the standard options, then the
   * command-line-only options. The event handler may filter the standard list and every other
   * extension's text, but not its own.
   */
  private void showHelp() {
    String heading[] = {
        aboutInfo,
        "",
        "Options (command line or properties file):"
    };
    String firstList[] = {
        " --set <key>=<value>...        set property values",
        " --start <key>=<value>...      start component and set its property values",
        " --context [<key>=<value>...]  create context with optional property values",
        " --warning                     display warning messages",
        " --verbose                     display additional information",
        " --debug                       display debugging information",
        " --trace                       display detailed trace information",
        " --console <output>            set console output stream (stdout/stderr)",
        " --noprompt                    run without prompting for console input",
        " --noconsole                   run without a console",
        " --quiet                       run without a console and close stdio streams",
        " --nohup                       ignore SIGHUP signal",
        " --logLevel <level>            set logging level (info/verbose/debug/trace)",
        " --logFile < file>              set log file name",
        " --logPrefix <prefix>          set prefix for log messages"
    };
    String secondList[] = {
        "",
        "Options (command line only):",
        " --path <location>...          add search locations for code and resources",
        " --props <filename>            use the specified properties file",
        " --help                        display this output"
    };
    if (launcherEvent != null)
      firstList = launcherEvent.filterHelpText(firstList);
    // The line count is summed first so that all parts can be copied into a single array.
    int totalLines = heading.length + firstList.length + secondList.length;
    ArrayList<String[]> extensionList = new ArrayList<String[]>();
    for (LauncherExtension launcherExt: extList) {
      String launcherList[] = launcherExt.getHelpText();
      if (launcherEvent != null && launcherEvent != launcherExt) {
        launcherList = launcherEvent.filterHelpText(launcherList);
      }
      extensionList.add(launcherList);
      totalLines += launcherList.length;
    }
    String helpLines[] = new String[totalLines];
    System.arraycopy(heading, 0, helpLines, 0, heading.length);
    int index = heading.length;
    for (int i = 0; i < extensionList.size(); i++) {
      String launcherList[] = extensionList.get(i);
      System.arraycopy(launcherList, 0, helpLines, index, launcherList.length);
      index += launcherList.length;
    }
    System.arraycopy(firstList, 0, helpLines, index, firstList.length);
    System.arraycopy(secondList, 0, helpLines, index + firstList.length, secondList.length);
    log.println(helpLines);
    log.systemExit(0);
  }

  /**
   * Splits on characters 0 to 32 and keeps double-quoted text as one token without the quotes, so
   * a b c in quotes between a and d gives [a, b c, d]. quoteChar comes after wordChars so that '"'
   * stops being a word character. Any other token type is reported as an error.
   */
  private ArrayList<String> tokenize(String value) {
    StreamTokenizer st = new StreamTokenizer(new StringReader(value));
    st.resetSyntax();
    st.wordChars('!', 255);
    st.whitespaceChars(0, 32);
    st.quoteChar('\"');
    ArrayList<String> result = new ArrayList<String>();
    for (;;) {
      try {
        st.nextToken();
      }
      catch (IOException e) {
        log.fatalEx("Error tokenizing property value", e);
      }
      if (st.ttype == StreamTokenizer.TT_EOF)
        break;
      else if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '\"') {

      }
      else
        log.error("Unexpected token in property value");
      result.add(st.sval);
    }
    return result;
  }
}
