package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.StopContextException;

public class RuntimeImpl implements RuntimeActions, RuntimeProxy {
	private static final int BUFSIZE = 8000;

	private Log log;
	private RootContextImpl rootContext;
	private Properties props;
	private Map<String, File> packages;
	private Map<String, File> activeModules;
	private ArrayList<File> inactiveModules;
	private String launchError;
	
	private enum RuntimeStatus {
		STARTING,
		RUNNING,
		STOPPING,
		STOPPED,
		FAILED,
		ERROR,
		UNKNOWN;

		// convert enum constant name to an uppercase-first lowercase-rest form
		public String toString() {
			String name = this.name().toString();
			return name.charAt(0) + name.substring(1).toLowerCase();
		}
	}
	
	private enum RequestType {
		START,
		STOP,
		START_ALL,
		STOP_ALL,
		EXIT
	}
	
	private enum ModuleStatus {
		ACTIVE,
		INACTIVE,
		REMOVED,
		INSTALLING,
		INSTALLED,
		ERROR;
	
		// return enum constant name in an uppercase-first lowercase-rest form
		public String toString() {
			String name = this.name().toString();
			return name.charAt(0) + name.substring(1).toLowerCase();
		}
	}
	
	private enum PackageStatus {
		ACTIVE,
		REMOVED,
		INSTALLING,
		INSTALLED,
		ERROR;

		// return enum constant name in an uppercase-first lowercase-rest form
		public String toString() {
			String name = this.name().toString();
			return name.charAt(0) + name.substring(1).toLowerCase();
		}
	}

	private CopyOnWriteArrayList<RuntimeEvents> runtimeEvents;
	private LinkedList<Request> requestList;
	private Object requestListLock;
	private volatile boolean exitFlag;
	private volatile boolean shutdown;
	// set true when stopping is initiated, for suppressing additional
	// exception reports and end-shutdown message
	private volatile boolean stopping;
	private String programName;
	private String programVersion;
	private String runtimeVersion;
	private String libExtDir;
	@SuppressWarnings("unused")
	private ArrayList<String> moduleNames;
	private ArrayList<ContextInfo> contextList;
	private Map<Context, ContextInfo> contextMap;
	private Map<Component, ComponentInfo> componentMap;
    private ArrayList<ModuleInfo> moduleList;
    private Object moduleListLock;
    private ArrayList<PackageInfo> packageList;
    private Object packageListLock;
    private String errorInfo;
    private ActionThread actionThread;
    private TimerThread timerThread;
    private int lastLogDataLength;
    private boolean relaunch;
    private Thread shutdownThread;

	public RuntimeImpl(
			Log log,
			RootContextImpl rootContext,
			Properties props,
			Map<String, File> packages,
			Map<String, File> activeModules,
			ArrayList<File> inactiveModules,
			String launchError) {
		super();
		
		// initialize instance fields
        runtimeEvents = new CopyOnWriteArrayList<RuntimeEvents>();
		requestList = new LinkedList<Request>();
		requestListLock = new Object();
		contextList = new ArrayList<ContextInfo>();
		contextMap = new HashMap<Context, ContextInfo>();
		componentMap = new HashMap<Component, ComponentInfo>();
	    moduleList = new ArrayList<ModuleInfo>();
	    moduleListLock = new Object();
	    packageList = new ArrayList<PackageInfo>();
	    packageListLock = new Object();
		
		// save init arguments in instance fields
		this.log = log;
		this.rootContext = rootContext;
		this.props = props;
		this.packages = packages;
		this.activeModules = activeModules;
		this.inactiveModules = inactiveModules;
		this.launchError = launchError;
	}

	public void init() {
		programName = props.getProperty(".programName");
		programVersion = props.getProperty(".version");
		runtimeVersion = props.getProperty(".runtimeVersion");
		libExtDir = props.getProperty(".libExtDir");
		String configDir = props.getProperty(".configDir");
		((LogImpl)log).init(this, configDir);
		// With no libExtDir every module and package counts as original.
		File libExtDirFile = (libExtDir != null ? new File(libExtDir) : null);
		
		// store active and inactive (jmpkg) modules
		for (File moduleFile : activeModules.values()) {
            String name = moduleFile.getName();
            boolean original = !moduleFile.getParentFile().equals(libExtDirFile);
            moduleList.add(new ModuleInfo(name, original, ModuleStatus.ACTIVE));
		}
		for (int i = 0; i < inactiveModules.size(); i++) {
			File moduleFile = inactiveModules.get(i);
            String name = moduleFile.getName();
            boolean original = !moduleFile.getParentFile().equals(libExtDirFile);
            moduleList.add(new ModuleInfo(name, original, ModuleStatus.INACTIVE));
		}
		Collections.sort(moduleList);
		
		// save packages by types: original packages go to the package list,
		// extension packages to a separate list for validation below;
		// attach the listed modules to each package
		ArrayList<PackageInfo> extPackageList = new ArrayList<PackageInfo>();
        for (File packageFile : packages.values()) {
            String name = packageFile.getName();
            // ".jmpkg" is six characters, so "foo-1.2.jmpkg" is stored as "foo-1.2".
            if (name.endsWith(".jmpkg"))
                name = name.substring(0, name.length() - 6);
            boolean original = !packageFile.getParentFile().equals(libExtDirFile);

            // open and load package properties
            FileInputStream in;
    		try {
    			in = new FileInputStream(packageFile);
    		}
    		catch (IOException e) {
    			setLaunchError("Error opening package file "+packageFile.getPath());
    			continue;
    		}
    		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
    		Properties props = new Properties();
    		try {
    			props.load(rd);
    		}
    		catch (IOException e) {
    			setLaunchError("Error reading package file "+packageFile.getPath());
    			continue;
    		}
    		finally {
    			try {
    				rd.close();
    			}
    			catch (IOException e) {}
    		}
    		
            // The package is created before its properties are parsed. A bad ".requires" or
            // ".conflict" entry records a launch error but keeps the package.
            PackageInfo pkg = new PackageInfo(name, props, original, PackageStatus.ACTIVE);
            if (original)
            	packageList.add(pkg);
            else
            	extPackageList.add(pkg);
            String moduleNameList = props.getProperty(".modules");
            if (moduleNameList != null) {
	            for (int i = 0, j; i < moduleNameList.length(); i = j+1) {
	            	j = moduleNameList.indexOf(',', i);
	            	if (j == -1)
	            		j = moduleNameList.length();
	            	String moduleName = moduleNameList.substring(i, j).trim();
	            	ModuleInfo moduleInfo = findModuleInfo(moduleName, original);
	            	if (moduleInfo != null)
	            		pkg.addModuleInfo(moduleInfo);
	            	else
                        setLaunchError("Module '"+moduleName+"' not found");
	            }
            }
            String requiredNameList = props.getProperty(".requires");
	        if (requiredNameList != null) {
	            for (int i = 0, j; i < requiredNameList.length(); i = j+1) {
	            	j = requiredNameList.indexOf(',', i);
	            	if (j == -1)
	            		j = requiredNameList.length();
	            	String requiredName = requiredNameList.substring(i, j).trim();
	            	// remove .jmpkg extension if present
	            	if (requiredName.endsWith(".jmpkg"))
	            		requiredName = requiredName.substring(0, requiredName.length()-6);
                    if ("".equals(requiredName))
                    	continue;
                    // accept only names with a valid version part
                    if (getPackageVersion(requiredName) != null)
                    	pkg.addRequires(requiredName);
                    else
                        setLaunchError("Package '"+name+"' has incorrect "+
                        "required package '"+requiredName+"'");
	            }
            }
            String conflictNameList = props.getProperty(".conflict");
	        if (conflictNameList != null) {
	            for (int i = 0, j; i < conflictNameList.length(); i = j+1) {
	            	j = conflictNameList.indexOf(',', i);
	            	if (j == -1)
	            		j = conflictNameList.length();
	            	String conflictName = conflictNameList.substring(i, j).trim();
	            	// remove .jmpkg extension if present
	            	if (conflictName.endsWith(".jmpkg"))
	            		conflictName = conflictName.substring(0, conflictName.length()-6);
                    if ("".equals(conflictName))
                    	continue;
                    // accept only names with a valid version part
                    if (getPackageVersion(conflictName) != null)
                    	pkg.addConflict(conflictName);
                    else
                        setLaunchError("Package '"+name+"' has incorrect "+
                        "conflicting package '"+conflictName+"'");
	            }
            }
        }
		
        // sort original packages
		Collections.sort(packageList);
		// check for conflicts within original packages
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg = packageList.remove(i);
            try {
    			validatePackage(
    				pkg.getName(),
    				pkg.getProperty(".requires"),
    				pkg.getProperty(".conflict"));
            }
            catch (RuntimeActionException e) {
            	log.error(e.getMessage());
            }
            packageList.add(i, pkg);
		}
		
		// validate extension packages and move them to the package list,
		// repeating until no further package can be moved
		validation: while (launchError == null) {
			int initLen = extPackageList.size();
			for (int i = 0; i < extPackageList.size(); i++) {
				PackageInfo pkg = extPackageList.get(i);
				String pkgName = pkg.getName();
				String pkgKey = getPackageKey(pkgName);
				String pkgVersion = getPackageVersion(pkgName);
	            try {
					validatePackage(
						pkgName,
						pkg.getProperty(".requires"),
						pkg.getProperty(".conflict"));
	            }
	            catch (RuntimeActionException e) {
	            	// if already installed this or later version then remove package
	            	if (e.getCode() == RuntimeActionException.PACKAGE_ALREADY_INSTALLED ||
	            		e.getCode() == RuntimeActionException.PACKAGE_LATER_PREINSTALLED) {
	            		log.info(e.getMessage());
	    				try {
	    					removeActivePackage(pkg);
	    				}
	    				catch (RuntimeActionException e2) {
	    					launchError = e2.getMessage();
	    					break validation;
	    				}
	            	}
	            	else {
	                    // A package that fails validation for another reason is still dropped when
	                    // original modules of equal or later version cover all its modules.
	                    // Otherwise it waits for the next pass.
	                    if (checkLaterModulesInstalled(pkg)) {
		    				log.info("Package "+pkgName+" is no longer required");
		    				try {
		    					removeActivePackage(pkg);
		    				}
		    				catch (RuntimeActionException e2) {
		    					launchError = e2.getMessage();
		    					break validation;
		    				}
	                	}
	                	else {
	    					log.debug("extension package "+pkgName+
	    	                    " not validated: "+e.getMessage());
	    					continue;
	                	}
	            	}
				}

				packageList.add(pkg);
				extPackageList.remove(i--);
			}
			
			// No package moved in this pass. Only the first remaining package is reported and
			// marked removed. It is added to packageList so that its status can be shown and
			// undone.
			if (extPackageList.size() == initLen) {
				if (extPackageList.size() > 0 && launchError == null) {
					// no progress was made; report the first remaining package
					// as conflicting and mark it for removal
					PackageInfo pkg = extPackageList.get(0);
					launchError = "Previously installed package "+
						pkg.getName()+
						" conflicts with this installation";
					try {
						removeActivePackage(pkg);
					}
					catch (RuntimeActionException e) {
						launchError = "Error removing conflicting package "+
							pkg.getName() + ": "+e.getMessage();
					}
					packageList.add(pkg);
				}
				break;
			}
		}
		
        actionThread = new ActionThread();
        actionThread.start();
		timerThread = new TimerThread();
		timerThread.start();
	}
	
	/**
	 * Returns true when every module of pkg has an original module with the same module key and an
	 * equal or later version. A package with no modules returns true. Example: "lib-1.2.jar" is
	 * covered by original "lib-1.3.jar". Names that fail version parsing are logged and skipped.
	 */
	private boolean checkLaterModulesInstalled(PackageInfo pkg) {
        boolean allModulesInstalled = true;
		ArrayList<ModuleInfo> moduleList = pkg.getModules();
		for (int j = 0; j < moduleList.size(); j++) {
			String moduleName = moduleList.get(j).getName();
			boolean found = false;
            for (int k = 0; k < this.moduleList.size(); k++) {
            	ModuleInfo mod = this.moduleList.get(k);
            	String modName = mod.getName();
            	try {
					if (getModuleKey(moduleName).equals(getModuleKey(modName))
                		&& mod.isOriginal()
                        && compareVersion(
                        	getModuleVersion(modName),
                            getModuleVersion(moduleName)) >= 0) {
                        found = true;
                        break;
                    }
            	}
            	catch (RuntimeActionException ex) {
            		log.error(ex.getMessage());
            		// ignore this invalid name, continue with next name
            	}
            }
            if (!found) {
                allModulesInstalled = false;
                break;
            }
		}
		return allModulesInstalled;
	}

	@Override
	public void startContext(String name) throws RuntimeActionException {
		Context context = (Context)RootContextImpl.getComponent(name);
		if (context == null)
			throw new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, new Object[] {name});
		submitRequest(new Request(RequestType.START, context));
	}

	@Override
	public void stopContext(String name) throws RuntimeActionException {
		Context context = (Context)RootContextImpl.getComponent(name);
		if (context == null)
			throw new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, new Object[] {name});
		((ContextImpl)context).setStopping(true);
		submitRequest(new Request(RequestType.STOP, context));
	}

	@Override
	public synchronized void stopRuntime() {
        // set stopping flag to suppress additional exception reports herein
        // and end-shutdown message in shutdown thread
        stopping = true;
		// submit stop runtime request
		submitRequest(new Request(RequestType.EXIT));
	}

	@Override
    public synchronized void relaunchRuntime() {
	    // run() returns this flag to its caller.
	    relaunch = true;
		stopRuntime();
	}

	@Override
	public synchronized String getAllContextStatus() {
		// Format is "name,Status" pairs joined by commas. Example: "ctx1,Running,ctx2,Stopped".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < contextList.size(); i++) {
			ContextInfo info = contextList.get(i);
			if (sb.length() > 0)
				sb.append(',');
			sb.append(info.getName());
			sb.append(',');
			sb.append(info.getStatus().toString());
		}
		return sb.toString();
	}

	@Override
	public String getAllComponentStatus() {
		return getContextComponentStatusInfo(null);
	}
	
	@Override
	public String getContextStatus(String contextName) {
		if (contextName != null)
		    return getContextStatusInfo(contextName);
		else
			throw new NullPointerException(
			    "null context name passed to getContextStatus");
	}

	@Override
	public String getComponentStatus(String componentName) {
		if (componentName != null)
		    return getComponentStatusInfo(componentName);
		else
			throw new NullPointerException(
			    "null component name passed to getComponentStatus");		
	}

	@Override
	public String getContextComponentStatusList(String contextName) {
		if (contextName != null)
		    return getContextComponentStatusInfo(contextName);
		else
			throw new NullPointerException(
			    "null context name passed to getContextComponentStatusList");		
	}

	@Override
	public String getComponentContextStatus(String componentName) {
		if (componentName != null)
		    return getComponentContextStatusInfo(componentName);
		else
			throw new NullPointerException(
			    "null component name passed to getComponentContextStatus");		
	}

	@Override
	public String getHostAndPort() {
		String hostname = "";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e) {}
		return hostname;
	}

	@Override
	public String getAboutInfo() throws RuntimeActionException {		
		// collect one package per package key, skipping update packages and
		// preferring extension packages over original ones, and remember
		// the key of the main package
        String mainPackageKey = null;
		Map<String, PackageInfo> map = new HashMap<String, PackageInfo>();
		synchronized (packageListLock) {
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				
				// exclude update packages
				if (!"".equals(pkg.getProperty(".updatePackage")))
					continue;

				// store this package if no package with the same key has been
				// stored, or if it is an extension package replacing a stored
				// original package with the same key
				String pkgKey = getPackageKey(pkg.getName());
				PackageInfo storedPkg = map.get(pkgKey);
				if (storedPkg == null ||
					storedPkg.isOriginal() && !pkg.isOriginal()) {
	            	map.put(pkgKey, pkg);
	                // if package file program name is same as the runtime
	            	// program name, remember package key so can list this first
					if (programName.equals(pkg.getProperty(".name")))
						mainPackageKey = pkgKey;
				}
			}
		}

		// get about information for the main package if present
		String tempAboutInfo = "";
		if (mainPackageKey != null) {
			PackageInfo pkg = map.remove(mainPackageKey);
	        tempAboutInfo += getPackageAboutInfo(pkg.getName());
		}
		
		// get about information for the additional packages
		Iterator<PackageInfo> iter = map.values().iterator();
		while (iter.hasNext()) {
			PackageInfo pkg = iter.next();
			if (!"".equals(tempAboutInfo))
				tempAboutInfo += "\n";
	        tempAboutInfo += getPackageAboutInfo(pkg.getName());			
		}
		
		return tempAboutInfo;
	}
	
	@Override
	public String getErrorInfo() {
		return errorInfo;
	}
	
	@Override
	public String getLaunchError() {
		return launchError;
	}
	
	@Override
	public String getProperty(String componentName, String propertyName) {
        String propertyValue;
		
		// get property from root context
		if (componentName == null || "".equals(componentName)) {
			propertyValue = rootContext.getProperty(propertyName, null);
		}

		// get property from the component's context
		else {
			ComponentInfo compInfo = getComponentInfo(componentName);
			if (compInfo != null) {
				ContextInfo contextInfo = compInfo.getContextInfo();
				Context context = contextInfo.getContext();
				propertyValue =
					context.getProperty(
						propertyName, compInfo.getComponent());
			}
			else
				propertyValue = "";
		}
		
		return propertyValue;
	}

	@Override
	public String setProperty(String componentName, String propertyName, String propertyValue) {
		String result;

		// set property in root context
		if (componentName == null || "".equals(componentName)) {
			result = rootContext.setProperty(propertyName, propertyValue, null);
		}

		// else set property in the component's context
		else {
			ComponentInfo compInfo = getComponentInfo(componentName);
			if (compInfo != null) {
				ContextInfo contextInfo = compInfo.getContextInfo();
				Context context = contextInfo.getContext();
				result = context.setProperty(
					propertyName, propertyValue, compInfo.getComponent());
			}
			else
				result = "Unknown component name";
		}
		
		return result;
	}

	@Override
	public String saveProperty(String componentName, String propertyName, String propertyValue) {
		String result;

		// save property in root context
		if (componentName == null || "".equals(componentName)) {
			result = rootContext.saveProperty(propertyName, propertyValue, null);
		}

		// else save property in the component's context
		else {
			ComponentInfo compInfo = getComponentInfo(componentName);
			if (compInfo != null) {
				ContextInfo contextInfo = compInfo.getContextInfo();
				Context context = contextInfo.getContext();
				result = context.saveProperty(
					propertyName, propertyValue, compInfo.getComponent());
			}
			else
				result = "Unknown component name";
		}
		
		return result;
	}

	@Override
	public String getRuntimeVersion() {
		return runtimeVersion;
	}
	
	@Override
	public String getAllModuleStatus() throws RuntimeActionException {
		synchronized (moduleListLock) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < moduleList.size(); i++) {
				ModuleInfo info = getModuleInfo(i);
				if (sb.length() > 0)
					sb.append(',');
				sb.append(info.toString());
			}
			return sb.toString();
		}
	}

	@Override
	public String getModuleStatus(String name) throws RuntimeActionException {
		synchronized (moduleListLock) {
			for (int i = 0; i < moduleList.size(); i++) {
				ModuleInfo info = getModuleInfo(i);
				if (name.equals(info.getName())) {
					return info.toString();
				}
			}
			return "";
		}
	}

	@Override
	public String getAllPackageStatus() throws RuntimeActionException {
		synchronized (packageListLock) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (sb.length() > 0)
					sb.append(',');
				sb.append(pkg.toString());
			}
			return sb.toString();
		}
	}

	@Override
	public String getPackageStatus(String name) throws RuntimeActionException {
		synchronized (packageListLock) {
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (name.equals(pkg.getName())) {
					return pkg.toString();
				}
			}
			return "";
		}
	}
	
	@Override
	public String getAllPackageProperties(String propertyList)
			throws RuntimeActionException {
		ArrayList<String> propertyNames = new ArrayList<String>();
		if (propertyList != null) {
	        for (int i = 0, j; i < propertyList.length(); i = j+1) {
	        	j = propertyList.indexOf(',', i);
	        	if (j == -1)
	        		j = propertyList.length();
	        	String property = propertyList.substring(i, j).trim();
	        	if (!"".equals(property))
	        		propertyNames.add(property);
	        }
		}
		
		synchronized (packageListLock) {
			StringBuilder sb = new StringBuilder();
			// Format per package: "name,Status[+Original],prop1,prop2,...". A missing property
			// adds an empty field. Example: "foo-1.2,Active+Original,Foo".
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (sb.length() > 0)
					sb.append(',');
				sb.append(pkg.getName());
				sb.append(',');
				sb.append(pkg.getStatus());
				if (pkg.isOriginal())
					sb.append("+Original");
				for (int j = 0; j < propertyNames.size(); j++) {
					sb.append(',');
					sb.append(pkg.getProperty(propertyNames.get(j)));
				}
			}
			return sb.toString();
		}
	}

	@Override
	public String getPackageProperty(String packageName, String propertyName)
			throws RuntimeActionException {
		synchronized (packageListLock) {
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg = getPackageInfo(i);
				if (packageName.equals(pkg.getName())) {
					return pkg.getProperty(propertyName);
				}
			}
			return "";
		}
	}

	@Override
	public String getPackageAboutInfo(String packageName) throws RuntimeActionException {
		synchronized (packageListLock) {
			PackageInfo pkg = getPackageInfo(packageName);
			if (pkg == null)
				return "";
			
			synchronized (pkg) {
				// if the package is not itself an update package, look for an
				// update package that applies to it
				if ("".equals(pkg.getProperty(".updatePackage"))) {
					PackageInfo updPkg = null;
					for (int i = 0; i < packageList.size(); i++) {
						PackageInfo p = getPackageInfo(i);
						String updateKey = p.getProperty(".updatePackage");
						if ("".equals(updateKey))
							continue;
						
						boolean match;
						// An update key ending in '*' applies to every version of that key.
						// Example: "foo-*" matches "foo-1.2". Any other key must equal the package
						// name exactly.
						if (updateKey.charAt(updateKey.length()-1) != '*')
							match = updateKey.equals(packageName);
						else
							match = getPackageKey(updateKey).equals(
								getPackageKey(packageName));
						if (match &&
							(updPkg == null ||
							updPkg.isOriginal() && !p.isOriginal()))
							updPkg = p;
					}
					if (updPkg != null) {
						return pkg.getProperty(".name")+" "+
						    pkg.getProperty(".version")+" update "+
						    updPkg.getProperty(".version")+", "+
						    updPkg.getProperty(".copyright");
					}
				}
				return pkg.getProperty(".name")+" "+
				    pkg.getProperty(".version")+", "+
				    pkg.getProperty(".copyright");
			}
		}
	}

	@Override
	public void checkPackage(String pkgName, String basePkgUrl,
			String baseModUrl) throws RuntimeActionException {
		// give the answers installPackage would give, without installing
		installPackage(pkgName, basePkgUrl, baseModUrl, false);
	}

	/**
	 * Throws the first failing rule as a RuntimeActionException and returns normally when the
	 * package may be present. Both name lists must be non-null, and "" means none.
	 */
	private void validatePackage(String pkgName, String requiredNameList,
			String conflictNameList) throws RuntimeActionException {
		// get package version number and exit with error if not a valid
		// package name format
		String pkgVersion = getPackageVersion(pkgName);
		if (pkgVersion == null) {
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_NAME_ERROR);
		}
		
		// get list of required package names; remove .jmpkg extension from each
		// name if present, and ignore empty names
		ArrayList<String> requiredNames = new ArrayList<String>();
        for (int i = 0, j; i < requiredNameList.length(); i = j+1) {
        	j = requiredNameList.indexOf(',', i);
        	if (j == -1)
        		j = requiredNameList.length();
        	String requiredName = requiredNameList.substring(i, j).trim();
        	if (requiredName.endsWith(".jmpkg"))
        		requiredName = requiredName.substring(0, requiredName.length()-6);
            if ("".equals(requiredName))
            	continue;
            requiredNames.add(requiredName);
        }
		
        // get list of conflicting package names; remove .jmpkg extension from
        // each name if present, and ignore empty names
		ArrayList<String> conflictNames = new ArrayList<String>();
        for (int i = 0, j; i < conflictNameList.length(); i = j+1) {
        	j = conflictNameList.indexOf(',', i);
        	if (j == -1)
        		j = conflictNameList.length();
        	String conflictName = conflictNameList.substring(i, j).trim();
        	if (conflictName.endsWith(".jmpkg"))
        		conflictName = conflictName.substring(0, conflictName.length()-6);
            if ("".equals(conflictName))
            	continue;
            conflictNames.add(conflictName);
        }

		synchronized (packageListLock) {
			// special launch error if installing already-installed package
			PackageInfo pkg = getPackageInfo(pkgName);
			if (pkg != null && pkg.getStatus() != PackageStatus.REMOVED)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[]{pkgName});
				
			// check that required packages are installed or are to be
			// installed
			for (int i = 0; i < requiredNames.size(); i++) {
				String requiredName = requiredNames.get(i);
				
				// get comparison operator and package name portions
				String operator;
				String packageName;
				if (requiredName.startsWith("{lt}") ||
					requiredName.startsWith("{le}") ||
					requiredName.startsWith("{eq}") ||
					requiredName.startsWith("{ge}") ||
					requiredName.startsWith("{gt}")) {
					operator = requiredName.substring(0, 4);
					packageName = requiredName.substring(4);
				}
				else {
					operator = "{ge}";
					packageName = requiredName;
				}
				
				// get required package version and key
				String version = getPackageVersion(packageName);
				String key = getPackageKey(packageName);
				
				boolean match = false;
	            for (int j = 0; j < packageList.size(); j++) {
	            	// getPackageInfo(int) throws PACKAGE_ERROR on any ERROR entry. A single
	            	// package in error state therefore makes every validation fail until that
	            	// entry is gone.
	            	PackageInfo pkg1 = getPackageInfo(j);
	            	// consider only active or installed packages
	            	if (pkg1.getStatus() == PackageStatus.ACTIVE ||
	            		pkg1.getStatus() == PackageStatus.INSTALLED) {
	            		String pkgName1 = pkg1.getName();
		    			if (key.equals(getPackageKey(pkgName1))) {
	                        String pkgVersion1 = getPackageVersion(pkgName1);
	                        if (comparePackageVersion(pkgVersion1, version, operator)) {
	    	                	match = true;
	    	                	break;
	    	                }
		    			}
	            	}
	            }
	            if (!match) {
	            	throw new RuntimeActionException(RuntimeActionException.PACKAGE_REQUIRES_ERROR, new Object[] {pkgName,
	            		packageName});
	            }
			}
            
            // check that no conflicting packages are installed or are to be
            // installed
			for (int i = 0; i < conflictNames.size(); i++) {
				String conflictName = conflictNames.get(i);
				
				// get comparison operator and package name portions
				String operator;
				String packageName;
				if (conflictName.startsWith("{lt}") ||
					conflictName.startsWith("{le}") ||
					conflictName.startsWith("{eq}") ||
					conflictName.startsWith("{ge}") ||
					conflictName.startsWith("{gt}")) {
					operator = conflictName.substring(0, 4);
					packageName = conflictName.substring(4);
				}
				else {
					// Conflicts default to {eq}, unlike requirements. "foo-1.2" conflicts only
					// with exactly version 1.2, while "{lt}foo-2" conflicts with every foo below
					// 2. Every non-REMOVED package counts here, including ones still INSTALLING.
					operator = "{eq}";
					packageName = conflictName;
				}

				// get conflicting package version and key
				String version = getPackageVersion(packageName);
				String key = getPackageKey(packageName);

	            for (int j = 0; j < packageList.size(); j++) {
	            	PackageInfo pkg1 = getPackageInfo(j);
	            	if (pkg1.getStatus() == PackageStatus.REMOVED)
	            		continue;
		    		String pkgName1 = pkg1.getName();
		    		if (key.equals(getPackageKey(pkgName1))) {
	                    String pkgVersion1 = getPackageVersion(pkgName1);
	                    if (comparePackageVersion(pkgVersion1, version, operator)) {
	                    	throw new RuntimeActionException(RuntimeActionException.PACKAGE_CONFLICT_ERROR,
	                    		new Object[] {pkgName,pkgName1});
	                    }
		    		}
	            }
			}
			
			// get package key again
			String pkgKey = getPackageKey(pkgName);

			// check that no present package declares a conflict with this
			// package version
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg1 = getPackageInfo(i);
				if (pkg1.getStatus() == PackageStatus.REMOVED)
					continue;
				ArrayList<String> conflictList1 = pkg1.getConflicts();
	            for (int j = 0; j<conflictList1.size(); j++) {
	            	String conflictName1 = conflictList1.get(j);
	            	
					// get comparison operator and package name portions
					String operator;
					String packageName;
					if (conflictName1.startsWith("{lt}") ||
						conflictName1.startsWith("{le}") ||
						conflictName1.startsWith("{eq}") ||
						conflictName1.startsWith("{ge}") ||
						conflictName1.startsWith("{gt}")) {
						operator = conflictName1.substring(0, 4);
						packageName = conflictName1.substring(4);
					}
					else {
						operator = "{eq}";
						packageName = conflictName1;
					}

					// get conflicting package key
					String key = getPackageKey(packageName);
					
					if (!pkgKey.equals(key))
						continue;
					
                    String version = getPackageVersion(packageName);
                    if (comparePackageVersion(pkgVersion, version, operator)) {
                    	throw new RuntimeActionException(RuntimeActionException.PACKAGE_CONFLICT_ERROR,
                    		new Object[] {pkg1.getName(),pkgName});
                    }
	            }
			}

			// check for a later version of the same package among the
			// original packages
			for (int i = 0; i < packageList.size(); i++) {
				PackageInfo pkg1 = packageList.get(i);
				String pkgName1 = pkg1.getName();
				
				// look for key that matches
				if (!pkgKey.equals(getPackageKey(pkgName1)))
					continue;
				
				if (pkg1.isOriginal() &&
					compareVersion(getPackageVersion(pkgName1), pkgVersion) > 0)
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_LATER_PREINSTALLED, new Object[] {pkgName});
			}
		}
		
		// do nothing if no conflicts detected
	}

	@Override
	public void installPackage(String pkgName, String basePkgUrl,
			String baseModUrl) throws RuntimeActionException {
		installPackage(pkgName, basePkgUrl, baseModUrl, true);
	}

	/**
	 * With install false the method only downloads the package file and validates it, then deletes
	 * the file. With true it also downloads the modules and leaves all files under their ".jmnew"
	 * names.
	 */
	private void installPackage(String pkgName, String basePkgUrl,
			String baseModUrl, boolean install) throws RuntimeActionException {
        log.debug("installPackage: installing package "+pkgName);

		// exit with error if extensions directory not supplied
		if (libExtDir == null)
			throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
		
		// exit with error if the package name is not a plain file name
		if (!isPlainFileName(pkgName))
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_NAME_ERROR);
		
		// reject a package that is already present
		synchronized (packageListLock) {
			// special launch error if installing already-installed package
			PackageInfo pkg = getPackageInfo(pkgName);
			if (pkg != null && pkg.getStatus() != PackageStatus.REMOVED)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[]{pkgName});
		}

		// download package file from repository, getting jmnew file; otherwise
		// exit with error
		String pkgUrl = basePkgUrl+pkgName+".jmpkg";
        log.debug("installPackage: downloading package from URL (unencoded) "+
        	pkgUrl);
		File tempFile = downloadFile(pkgUrl, pkgName+".jmpkg", pkgName);
        log.debug("installPackage: downloaded package file "+tempFile);

		// get package properties; otherwise exit with error
		Properties pkgProps = getPackageProperties(tempFile);
		
		// get list of modules in package; exit with error if the package does
		// not have any modules defined
		ArrayList<String> modules = getPackageModules(pkgProps);
		if (modules.size() == 0) {
	        log.debug("installPackage: no modules in package "+pkgName);
			tempFile.delete();
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_NO_MODULES);
		}
		
		// exit with error if a module name is not a plain file name, deleting
		// the downloaded package file
		for (int i = 0; i < modules.size(); i++) {
			String moduleName = modules.get(i);
			if (!isPlainFileName(moduleName)) {
		        log.debug("installPackage: invalid module name "+moduleName);
				if (!tempFile.delete())
			        log.debug("installPackage: unable to delete package file "+
			        	tempFile);
				throw new RuntimeActionException(
					"Invalid module name "+moduleName+" in package "+pkgName, RuntimeActionException.ACTION_ERROR);
			}
		}
		
		ArrayList<ModuleInfo> newMods = new ArrayList<ModuleInfo>();
		PackageInfo newPkg = null;
		// create lock around checking whether package or module is incompatible
		// with other packages, and then adding package and module to installed
		// lists
		synchronized (packageListLock) {
			try {
				// validate that package can be installed (a valid package name, no
				// conflicting versions of package present, and no packages that
				// conflict with this package version are present)
				validatePackage(pkgName,
					pkgProps.getProperty(".requires", ""),
					pkgProps.getProperty(".conflict", ""));

				// check for package already present that conflicts with this
				// package
				String pkgKey = getPackageKey(pkgName);
		        log.debug("installPackage: packageKey="+pkgKey);
				for (int i = 0; i < packageList.size(); i++) {
					PackageInfo pkg1 = getPackageInfo(i);
					if (pkg1.getStatus() == PackageStatus.REMOVED)
						continue;
					String pkgName1 = pkg1.getName();
			        log.debug("installPackage: pkgName="+pkgName1);
					// check whether package names equal
					if (pkgName1.equals(pkgName)) {
						// package is active or installed, reject it
						throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED,
							new Object[] {pkgName});
					}
					String pkgKey1 = getPackageKey(pkgName1);
			        log.debug("installPackage: pkgKey="+pkgKey1);
					// Any non-removed extension package with the same key blocks the install,
					// whatever its version. Only one extension version per key can be present, and
					// the old one must be removed first.
					if (pkgKey1.equals(pkgKey) && !pkg1.isOriginal()) {
						// package is extension package with same key, reject it
						throw new RuntimeActionException(RuntimeActionException.PACKAGE_REMOVAL_REQUIRED,
							new Object[] {pkgName1});
					}
				}
				
				// a check ends here, deleting the downloaded package file
				if (!install) {
					tempFile.delete();
					return;
				}

				// add package info to installed package list with installing
				// status
		        log.debug("installPackage: creating new PackageInfo for package "+
		            pkgName);
				// The package is listed as INSTALLING before any module is downloaded. It is then
				// seen by conflict checks of concurrent installs and cannot be removed, because
				// removePackage rejects INSTALLING.
				newPkg = new PackageInfo(pkgName, pkgProps, false,
					PackageStatus.INSTALLING);
				packageList.add(newPkg);
				Collections.sort(packageList);
			}
			catch (RuntimeActionException e) {
				// delete package file, and mark package as in error state if cannot
				// delete file
		        log.debug("installPackage: deleting package file "+tempFile);
				if (!tempFile.delete()) {
			        log.debug("installPackage: unable to delete package file "+
			        	tempFile);
					if (newPkg != null)
						newPkg.setStatus(PackageStatus.ERROR);
				}
				throw e;
			}
			
			synchronized (moduleListLock) {
				// add modules (that don't already exist) to installed module list,
				// storing new modules
				int i = 0;
				try {
					for (; i < modules.size(); i++) {
						String moduleName = modules.get(i);
		                // skip a module that is already present
		                ModuleInfo module = getModuleInfo(moduleName);
		                // An existing module is linked to the new package but dropped from
		                // `modules`, so it is neither downloaded nor renamed. tempModFileList is
		                // later indexed in step with this filtered list. A module in ERROR makes
		                // getModuleInfo throw, which the handler below rolls back.
		                if (module == null ||
		                	module.getStatus() == ModuleStatus.REMOVED) {
		                    // add new module with installing status, remembering it
		                    // as a new module
	                        log.debug("installPackage: creating new ModuleInfo for "+
	                            "module "+moduleName);
		                	module = new ModuleInfo(moduleName, false,
		                		ModuleStatus.INSTALLING);
		                	moduleList.add(module);
		                	newMods.add(module);
		                }
		                else
		                	// remove an existing module from this module list
		                	modules.remove(i--);
	            		synchronized (newPkg) {
		                	newPkg.addModuleInfo(module);
	            		}
					}
				}
				catch (RuntimeActionException e) {
					// remove new modules and the package from the installed
					// lists, and then throw exception
					for (int j = 0; j < newMods.size(); j++)
						moduleList.remove(newMods.get(j));
					packageList.remove(newPkg);
					throw e;
				}
			}
		}
		
		// declared outside the try block so that the exception handler can
		// delete it
		File newFile = new File(libExtDir, pkgName+".jmpkg.jmnew");
		try {
			// download module files; on failure the exception handler below
			// rolls back the package and the new modules
			ArrayList<File> tempModFileList = new ArrayList<File>();
			for (int i = 0; i < modules.size(); i++) {
				String moduleName = modules.get(i);
				String moduleUrl = baseModUrl+moduleName;
	            log.debug("installPackage: downloading module from URL (unencoded) "+
	            	moduleUrl);
				File tempModFile = downloadFile(moduleUrl, moduleName, pkgName);
	            log.debug("installPackage: downloaded module file "+tempModFile);

				tempModFileList.add(tempModFile);
			}

			// create lock around renaming package and modules and setting installed
			// status, so that this can be rolled back if there is an error
			synchronized (newPkg) {
				// rename package file from temporary name to target new name,
				// removing .jmtemp part of extension
	            log.debug("installPackage: renaming package file "+tempFile);
	            // Example: "foo-1.2.jmpkg.jmnew.jmtemp" becomes "foo-1.2.jmpkg.jmnew". The package
	            // reaches INSTALLED only after every module rename below succeeds.
	            if (!tempFile.renameTo(newFile)) {
	                log.debug("installPackage: unable to rename package file "+tempFile);
					// mark package in error state
					newPkg.setStatus(PackageStatus.ERROR);
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_RENAME_ERROR);
				}

				synchronized (moduleListLock) {
					// rename module files from temporary names to target new names
					for (int i = 0; i < modules.size(); i++) {
						String moduleName = modules.get(i);
						// get corresponding module, declared above
						ModuleInfo module = getModuleInfo(moduleName);
						
						synchronized (module) {
                            File tempModFile = tempModFileList.get(i);
                            String newModName = moduleName+".jmnew";
                            File newModFile = new File(libExtDir, newModName);
				            log.debug("installPackage: renaming module file "+tempModFile);
				            if (!tempModFile.renameTo(newModFile)) {
				                log.debug("installPackage: unable to rename module file "+
				                	tempModFile);
				            	// mark module in error state
				            	module.setStatus(ModuleStatus.ERROR);
				                throw new RuntimeActionException(RuntimeActionException.MODULE_RENAME_ERROR);
				            }
				            
							// set module status to installed after rename succeeds
				            module.setStatus(ModuleStatus.INSTALLED);
						}
					}
				}
			
				// declare package installed after all modules are installed
				newPkg.setStatus(PackageStatus.INSTALLED);
			}
		}
		catch (RuntimeActionException e) {
			synchronized (packageListLock) {
				synchronized (newPkg) {
					// Only a package still INSTALLING is rolled back. A package set to ERROR by a
					// failed rename or undeletable download stays listed so that the error remains
					// visible. The module rollback below runs in either case.
					if (newPkg.getStatus() == PackageStatus.INSTALLING) {
						// delete renamed package file, and mark package in
						// error state if cannot delete file
						if (newFile.isFile()) {
							log.debug("installPackage: deleting package file "+newFile);
							if (!newFile.delete()) {
								log.debug("installPackage: unable to delete package file "+newFile);
								newPkg.setStatus(PackageStatus.ERROR);
								// rethrow without rolling back the modules, as
								// an inconsistent state exists
								throw e;
							}
						}
						// delete downloaded package file, and mark package in
						// error state if cannot delete file
						if (tempFile.isFile()) {
							log.debug("installPackage: deleting package file "+tempFile);
							if (!tempFile.delete()) {
								log.debug("installPackage: unable to delete package file "+tempFile);
								newPkg.setStatus(PackageStatus.ERROR);
								// rethrow without rolling back the modules, as
								// an inconsistent state exists
								throw e;
							}
						}
						packageList.remove(newPkg);
					}
				}
			}
			
			synchronized (moduleListLock) {
				// roll back new modules in installed or installing state
				for (int i = 0; i < newMods.size(); i++) {
					ModuleInfo module = newMods.get(i);
					// get file name of temporary or renamed module file
					String moduleFileName = null;
					// A module's status tells which file it has: INSTALLING means the download may
					// exist under the ".jmnew.jmtemp" name, and INSTALLED means it was renamed to
					// ".jmnew". Modules that existed before this install are not in newMods and
					// are never touched.
					if (module.getStatus() == ModuleStatus.INSTALLING) {
						moduleFileName = module.getName()+".jmnew.jmtemp";
					}
		    		else if (module.getStatus() == ModuleStatus.INSTALLED) {
						moduleFileName = module.getName()+".jmnew";
		    		}

					// modules in any other state are left as they are
					if (moduleFileName != null) {
						// remove new module file, and change module status to
						// error if cannot remove file
						File moduleFile = new File(libExtDir, moduleFileName);
						if (moduleFile.isFile()) {
							log.debug("installPackage: deleting module file "+moduleFile);
							if (!moduleFile.delete()) {
								log.debug("installPackage: unable to delete module file " +
										moduleFile);
								// set status of module to error
								module.setStatus(ModuleStatus.ERROR);
								// A module whose file cannot be deleted stays listed with ERROR
								// status. Later getModuleInfo calls then throw MODULE_ERROR for
								// lookups that reach it.
								continue;
							}
						}
						
						// remove new module from installed list
						moduleList.remove(module);
					}
				}
			}
			
			throw e;
		}
	}

	@Override
	public void removePackage(String name) throws RuntimeActionException {
		// exit with error if extensions directory not supplied
		if (libExtDir == null)
			throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
		
		// remove the package according to its status
		synchronized (packageListLock) {
			PackageInfo pkg = getPackageInfo(name);
			// exit with error if package not present
			if (pkg == null)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
			
			// exit with error if attempting to remove an original package or one
			// that is being installed
			PackageStatus pkgStatus = pkg.getStatus();
			// Original packages can never be removed here. INSTALLING packages are refused so that
			// removal cannot race the download and rename steps of installPackage.
			if (pkg.isOriginal() ||
				pkgStatus == PackageStatus.INSTALLING)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_REMOVABLE);
			
			// exit with error if the package has previously been removed
			// (but setting an error state from an earlier delete overrides
			// the package-already-removed message)
			if (pkgStatus == PackageStatus.REMOVED)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_REMOVED);
			
			// handle according to package type
			if (pkgStatus == PackageStatus.INSTALLED) {
				// delete new package, and any modules not used in other installed
				// packages, and delete from installed lists
				removeInstalledPackage(pkg);
			}
			else if (pkgStatus == PackageStatus.ACTIVE) {
				// mark package and modules for deletion on the next runtime
				// restart
				removeActivePackage(pkg);
			}
			else {
				// else should be internal runtime bug if get here
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
			}
		}
	}

	@Override
	public void undoPackage(String name) throws RuntimeActionException {
		// exit with error if extensions directory not supplied
		if (libExtDir == null)
			throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
		
		// undo the package removal, re-validating the package if it is
		// marked as removed
		synchronized (packageListLock) {
			PackageInfo pkg = getPackageInfo(name);
			if (pkg == null)
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
			
			PackageStatus pkgStatus = pkg.getStatus();
			if (pkgStatus == PackageStatus.REMOVED) {
				// re-check package on undo, so that it does not conflict with
				// packages installed since its removal
				validatePackage(name,
					pkg.getProperty(".requires"),
					pkg.getProperty(".conflict"));

				undoRemovedPackage(pkg);
			}
			else if (pkgStatus == PackageStatus.INSTALLED) {
				// delete new package, and any modules not used in other installed
				// packages, and delete from installed lists
				removeInstalledPackage(pkg);
			}
			else {
				// else should be internal runtime bug if get here
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_UNDOABLE);
			}
		}
	}

	@Override
	public int getLogDataLength() {
		return lastLogDataLength;
	}

	@Override
	public String getLogData(int startIndex, int length) {
		return ((LogImpl)log).getBufferData(startIndex, length);
	}

	@Override
	public int getLogStart() {
		return ((LogImpl)log).getBufferStart();
	}

	@Override
	public void setLogStart(int startLine) {
		((LogImpl)log).setBufferStart(startLine);
	}
	
	@Override
	public void setLogUpdates(boolean val) {
	}

	@Override
	public boolean addEventListener(RuntimeEvents listener) {
		// A listener can be registered only once. It gets listenerAdded twice, once per interface,
		// and the initial log state only when the runtime is not stopping.
		if (runtimeEvents.contains(listener))
			return false;
		runtimeEvents.add(listener);
		listener.listenerAdded((RuntimeActions)this);
		listener.listenerAdded((RuntimeProxy)this);
		if (!isStopping() && !isShutdown()) {
			listener.logUpdate(((LogImpl)log).getBufferLength());
			listener.logUpdateStart(((LogImpl)log).getBufferStart());
		}
		return true;
	}

	@Override
	public boolean removeEventListener(RuntimeEvents listener) {
		boolean result = runtimeEvents.remove(listener);
		if (result)
			listener.listenerRemoved();
		return result;
	}

	@Override
	public void runAction(final Runnable action) {
		actionThread.addAction(action);
	}

	@Override
	public void runAction(final Runnable action, long millis) {
		// millis is added to the current time, so the action runs no earlier than millis from now.
		timerThread.addAction(action, millis);
	}

	@Override
	public void runAsync(final Runnable action) {
		// Each call starts a new thread. ActionException is taken as already reported and is not
		// logged again.
		new Thread() {
			@Override
			public void run() {
				try {
					action.run();
				}
				catch (ActionException e) {}
				catch (Throwable e) {
					log.reportException(e);
				}
			}
		}.start();
	}
	
	@Override
	public boolean isShutdown() {
		return shutdown;
	}

	public void startAllContexts() {
		submitRequest(new Request(RequestType.START_ALL));
	}
	
	public boolean isStopping() {
		return stopping;
	}

	public ContextImpl getServiceContext(String name) {
		return rootContext.findServiceContext(name);
	}
	
	public <T> T getService(String name, Class<T> type) {
		return type.cast(rootContext.getService(name).getService());
	}

	/**
	 * @return true if the specified component is started; otherwise, false.
	 */
	public synchronized boolean isStarted(Component comp) {
		if (comp instanceof Context) {
			ContextInfo info = contextMap.get((Context)comp);
			if (info == null)
				return false;
			// UNKNOWN, STARTING, RUNNING, FAILED and ERROR all count as started.
			return info.getStatus() != RuntimeStatus.STOPPING &&
				info.getStatus() != RuntimeStatus.STOPPED;
		}
		else {
			ComponentInfo info = componentMap.get(comp);
			if (info == null)
				return false;
			return info.getStatus() != RuntimeStatus.STOPPING &&
				info.getStatus() != RuntimeStatus.STOPPED;
		}
	}

	/**
	 * Start the runtime implementation.  This method is called from the run
	 * method for the main thread.  It instructs the root context to start and
	 * services requests for starting contexts, stopping contexts, and stopping
	 * the runtime.  The method does not return until the runtime stops.
	 * @return flag for whether runtime to be restarted
	 */
	public boolean run() {
		// create shutdown hook
		createShutdownThread();
		
		// put start-all-contexts request on queue
		startAllContexts();
		
		// process requests until the runtime exit flag is set
		while (!exitFlag) {
			// wait for the next request
	    	Request request = waitForRequest();
			// The shutdown hook may have started while this thread was waiting. The request is
			// then dropped and the hook stops the root context.
			if (shutdown) {
				// exit runtime via shutdown hook and return
				return relaunch;
			}
			RequestType type = request.getType();
			try {
		    	if (type == RequestType.START) {
		    		request.getContextImpl().start();
		    	}
		    	else if (type == RequestType.STOP) {
		    		request.getContextImpl().stop();
		    	}
		    	else if (type == RequestType.START_ALL) {
		    		try {
		    			rootContext.start();
		    		}
		    		finally {
		    			// signal that all top-level contexts started
		    			if (!isStopping() && !isShutdown())
		    				startupComplete();
		    		}
		    	}
			}
			catch (ActionException e) {
				// context exception occurred; reported, so continue
			}
			catch (StopContextException e) {
				// component stopped normally; continue
			}
			catch (LogErrorException e) {
				// exception logged; continue
			}
			catch (LogFatalException e) {
				// exception logged; continue
			}
			catch (ShutdownException e) {
				// exit via shutdown hook
				return relaunch;
			}
			catch (Throwable e) {
				// unexpected exception thrown; print error message and exit JVM
				log.printStackTrace(e);
				log.exit(-1);
			}
		
			// EXIT passes through the try block above without action and is handled here.
			if (type == RequestType.EXIT) {
				// execute runtime exit activities
				exitRuntime();
			}
		}
		
		// stop action thread and timer thread
		actionThread.interrupt();
		// Interrupts during the join are ignored, so run() returns only after both worker threads
		// have ended.
		while (true) {
		    try {
			    actionThread.join();
			    break;
		    }
		    catch (InterruptedException e) {}
		}
		timerThread.interrupt();
        while (true) {
            try {
        	    timerThread.join();
        	    break;
            }
            catch (InterruptedException e) {}
        }

        // all threads stopped and runtime ended
        return relaunch;
	}
	
	public void stopRootContext() {
        // stop root context if running
        // (may be stopped by context exception handler)
        if (rootContext.isStarted())
            rootContext.stop();
	}

	public void logUpdate(int addLength) {
		lastLogDataLength = addLength;
		for (RuntimeEvents listener : runtimeEvents) {
            if (!isStopping() && !isShutdown()) {
                listener.logUpdate(addLength);
            }
		}
	}

	public void logUpdateStart(int startNdx) {
		for (RuntimeEvents listener : runtimeEvents) {
            if (!isStopping() && !isShutdown()) {
                listener.logUpdateStart(startNdx);
            }
		}
	}

	public void contextStarting(Context context) {
		synchronized (this) {
			// add and initialize context info object
			ContextInfo contextInfo = contextMap.get(context);
			if (contextInfo == null) {
				contextInfo = new ContextInfo(context);
				contextList.add(contextInfo);
				contextMap.put(context, contextInfo);
			}
			contextInfo.setStatus(RuntimeStatus.STARTING);
		}
	    String contextName = context.getName();
        log.debug(">>> EVENT >>> contextStarting: "+contextName);
        for (RuntimeEvents listener : runtimeEvents) {
	        listener.contextStarting(contextName);
        }
	}

	public void contextRunning(Context context) {
		synchronized (this) {
			// contextStarting must have been called for this context first; otherwise the lookup
			// gives null. The same holds for the other context events.
			contextMap.get(context).setStatus(RuntimeStatus.RUNNING);
		}
	    String contextName = context.getName();
        log.debug(">>> EVENT >>> contextRunning: "+contextName);
        for (RuntimeEvents listener : runtimeEvents) {
	        listener.contextRunning(contextName);
        }
	}

	public void contextStopping(Context context) {
		synchronized (this) {
			contextMap.get(context).setStatus(RuntimeStatus.STOPPING);
		}
	    String contextName = context.getName();
        log.debug(">>> EVENT >>> contextStopping: "+contextName);
        for (RuntimeEvents listener : runtimeEvents) {
	        listener.contextStopping(contextName);
        }
	}

	public void contextStopped(Context context) {
		synchronized (this) {
			contextMap.get(context).setStatus(RuntimeStatus.STOPPED);
		}
	    String contextName = context.getName();
        log.debug(">>> EVENT >>> contextStopped: "+contextName);
        for (RuntimeEvents listener : runtimeEvents) {
	        listener.contextStopped(contextName);
        }
	}

	public void contextFailed(Context context, Throwable cause) {
		synchronized (this) {
			contextMap.get(context).setStatus(RuntimeStatus.FAILED);
		}
	    String contextName = context.getName();
        log.debug(">>> EVENT >>> contextFailed: "+contextName);
		errorInfo = cause.getMessage();
        for (RuntimeEvents listener: runtimeEvents) {
	        listener.contextFailed(contextName);
        }
	}

	public void componentStarting(Component component, Context context) {
		synchronized (this) {
			// The context must already have had contextStarting, because its info receives the
			// component.
			ContextInfo contextInfo = contextMap.get(context);
			ComponentInfo compInfo = componentMap.get(component);
			if (compInfo == null) {
				compInfo = new ComponentInfo(component, contextInfo);
		    	contextInfo.addComponentInfo(compInfo);
		    	componentMap.put(component, compInfo);
			}
			compInfo.setStatus(RuntimeStatus.STARTING);
		}
	    String contextName = context.getName();
	    String componentName = context.getComponentName(component);
		log.debug(">>> EVENT >>> componentStarting: "+componentName);
		for (RuntimeEvents listener : runtimeEvents) {
			listener.componentStarting(
				componentName, component.getClass().getName(), contextName);
		}
	}

	public void componentRunning(Component component, Context context) {
		synchronized (this) {
			componentMap.get(component).setStatus(RuntimeStatus.RUNNING);
		}
	    String contextName = context.getName();
	    String componentName = context.getComponentName(component);
		log.debug(">>> EVENT >>> componentRunning: "+componentName);
		for (RuntimeEvents listener : runtimeEvents) {
			listener.componentRunning(
				componentName, component.getClass().getName(), contextName);
		}
	}

	public void componentStopping(Component component, Context context) {
		boolean reportEvent = false;
		synchronized (this) {
			ComponentInfo info = componentMap.get(component);
			// do not overwrite a component in error status with stopping
			// status, so that error status remains until component removed
			if (info.getStatus() != RuntimeStatus.ERROR) {
				info.setStatus(RuntimeStatus.STOPPING);
			}
			reportEvent = true;
		}
		if (reportEvent) {
		    String contextName = context.getName();
		    String componentName = context.getComponentName(component);
			log.debug(">>> EVENT >>> componentStopping: "+componentName);
			for (RuntimeEvents listener : runtimeEvents) {
				listener.componentStopping(
					componentName, component.getClass().getName(), contextName);
			}
		}
	}

	public void componentStopped(Component component, Context context) {
		boolean reportEvent = false;
		synchronized (this) {
			ComponentInfo info = componentMap.get(component);
			// do not overwrite a component in error status with stopped
			// status, so that error status remains until component removed
			if (info.getStatus() != RuntimeStatus.ERROR) {
				info.setStatus(RuntimeStatus.STOPPED);
			}
			reportEvent = true;
		}
		if (reportEvent) {
		    String contextName = context.getName();
		    String componentName = context.getComponentName(component);
			log.debug(">>> EVENT >>> componentStopped: "+componentName);
			for (RuntimeEvents listener : runtimeEvents) {
				listener.componentStopped(
					componentName, component.getClass().getName(), contextName);
			}
		}
	}

	public void componentFailed(Component component, Context context, Throwable cause) {
		synchronized (this) {
			componentMap.get(component).setStatus(RuntimeStatus.FAILED);
		}
	    String contextName = context.getName();
	    String componentName = context.getComponentName(component);
		log.debug(">>> EVENT >>> componentFailed: "+componentName);
		if (cause instanceof LogErrorException ||
			cause instanceof LogFatalException)
		    errorInfo = cause.getMessage();
		else
		    errorInfo = programName+": unexpected exception "+cause;
		for (RuntimeEvents listener : runtimeEvents) {
			listener.componentFailed(
				componentName, component.getClass().getName(), contextName);
		}
	}

	public void componentError(Component component, Context context, Throwable cause) {
		synchronized (this) {
			ComponentInfo info = componentMap.get(component);
			// A repeat error for a component already in ERROR is dropped, so listeners receive
			// componentError only once per component.
			if (info.getStatus() == RuntimeStatus.ERROR) {
				return;
			}
			else {
				info.setStatus(RuntimeStatus.ERROR);
			}
		}
	    String contextName = context.getName();
	    String componentName = context.getComponentName(component);
		log.debug(">>> EVENT >>> componentError: "+componentName);
		if (cause instanceof LogErrorException ||
			cause instanceof LogFatalException)
		    errorInfo = cause.getMessage();
		else
		    errorInfo = programName+": unexpected exception "+cause;
		for (RuntimeEvents listener : runtimeEvents) {
			listener.componentError(
				componentName, component.getClass().getName(), contextName);
		}
	}
	
	public void componentRemoved(Component component, Context context) {
		synchronized (this) {
			ComponentInfo compInfo = componentMap.get(component);
			ContextInfo contextInfo = contextMap.get(context);
			contextInfo.removeComponentInfo(compInfo);
			componentMap.remove(component);
		}
	    String contextName = context.getName();
	    String componentName = context.getComponentName(component);
		log.debug(">>> EVENT >>> componentRemoved: "+componentName);
		for (RuntimeEvents listener : runtimeEvents) {
			listener.componentRemoved(
				componentName, component.getClass().getName(), contextName);
		}
	}
	
	/**
	 * Remove the supplied installed package <i>pkg</i> and all modules only
	 * used by this package from the extensions directory, and remove the
	 * package from the package list.<p>
	 * The method may change package and module statuses to error if a file
	 * is missing or cannot be deleted.
	 * @throws RuntimeActionException if the package file is missing or
	 * cannot be deleted or one or more modules could not be deleted
	 */
	private void removeInstalledPackage(PackageInfo pkg)
			throws RuntimeActionException {
		// create lock around deleting the package file and module files
		synchronized (pkg) {
			File newFile = new File(libExtDir, pkg.getName()+".jmpkg.jmnew");
			if (!newFile.isFile()) {
	            log.debug("removeInstalledPackage: no package file "+newFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
			}
			if (newFile.delete()) {
				// package file is deleted, so remove package from package
				// list, and delete any module files and remove from module
				// list as required
				packageList.remove(pkg);
				
				boolean deleteError = false;
				synchronized (moduleListLock) {
					ArrayList<ModuleInfo> modules = pkg.getModules();
					for (int i = 0; i < modules.size(); i++) {
						ModuleInfo module = modules.get(i);
						
						// delete new module file if no other package uses
						// this module
						synchronized (module) {
		                    // Only modules this session installed (INSTALLED) have a ".jmnew" file
		                    // to delete. Modules that were already active or inactive are left
		                    // alone.
		                    if (module.getStatus() == ModuleStatus.INSTALLED &&
		                        !isModuleNeeded(module)) {
								String delModFileName = module.getName()+".jmnew";
								newFile = new File(libExtDir, delModFileName);
								if (newFile.isFile()) {
				                    log.debug("removePackage: deleting module file "+
				                        newFile);
									if (newFile.delete())
										moduleList.remove(module);
					                else {
		                                log.debug("removeInstalledPackage: unable"+
		                                    " to delete module file "+newFile);
										deleteError = true;
										module.setStatus(ModuleStatus.ERROR);
									}
								}
								else {
		                            log.debug("removeInstalledPackage: no module file "+
		                                newFile);
		                            deleteError = true;
									module.setStatus(ModuleStatus.ERROR);
								}
		                    }
						}
					}
				}
				
				if (deleteError)
					throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
			}
			else {
				log.debug("removeInstalledPackage: unable to delete package file "+newFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_DELETE_ERROR);
			}
		}
	}

	/**
	 * Mark the supplied active package <i>pkg</i> and all modules not needed
	 * by another active package for removal, by creating corresponding removal
	 * marker files in the extensions directory.<p>
	 * The method may change package and module statuses to removed or error if
	 * marker file creation succeeds or fails, respectively.
	 * @throws RuntimeActionException if the package marker file cannot be
	 * created or one or more module marker files could not be created
	 */
	private void removeActivePackage(PackageInfo pkg) throws RuntimeActionException {
		// create lock around marking package and modules for removal
		synchronized (pkg) {
			// mark package for removal by creating removal marker file
			File markerFile = new File(libExtDir, pkg.getName()+".jmpkg.jmdel");
            log.debug("removeActivePackage: creating package removal marker file "+
                markerFile);
			boolean createError;
			try {
				// createNewFile returns false when the marker already exists, and that counts as a
				// failure.
				createError = !markerFile.createNewFile();
			}
			catch (IOException e) {
				createError = true;
			}
			
			if (!createError) {
				// mark the package's modules for removal
				pkg.setStatus(PackageStatus.REMOVED);
				boolean deleteError = false;
				ArrayList<ModuleInfo> modules = pkg.getModules();
				for (int i = 0; i < modules.size(); i++) {
					ModuleInfo module = modules.get(i);
					
					// if module not needed by an active package, mark it for deletion
					synchronized (module) {
	                    if (!isModuleNeeded(module, PackageStatus.ACTIVE)) {
	                        // Example: module "lib-1.2.jar" gets the marker "lib-1.2.jar.jmdel"
	                        // and the package "foo-1.2" gets "foo-1.2.jmpkg.jmdel". These names
	                        // must match what the undo code deletes.
	                        markerFile = new File(libExtDir, module.getName()+".jmdel");
	                        log.debug("removeActivePackage: creating module removal marker file "+
	                            markerFile);
	                        try {
	                        	createError = !markerFile.createNewFile();
	                        }
	                        catch (IOException e) {
	                        	createError = true;
	                        }
	    					
	    					if (!createError) {
								module.setStatus(ModuleStatus.REMOVED);
	            			}
	            			else {
	                            log.debug("removeActivePackage: unable to create module removal"+
	                                " marker file "+markerFile);
								module.setStatus(ModuleStatus.ERROR);
	                            deleteError = true;
	                        }
	                    }
					}
				}
				
				if (deleteError)
					throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
			}
			else {
				// package file cannot be marked for deletion, so exit with error
                log.debug("removeActivePackage: unable to create package removal marker file "+
                    markerFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_MARKER_CREATE_ERROR);
			}
		}
	}

	/**
	 * Undo the removal of the supplied removed package <i>pkg</i> and of its
	 * removed modules, by deleting the corresponding removal marker files.<p>
	 * The method may change package and module statuses to error or active if
	 * marker file deletion fails or succeeds, respectively.
	 * @throws RuntimeActionException if an extension package with the same key
	 * is present, or the package marker file is missing or cannot be deleted,
	 * or one or more module marker files could not be deleted
	 */
	private void undoRemovedPackage(PackageInfo pkg) throws RuntimeActionException {
		// re-validate that the package can be undone
		String pkgKey = getPackageKey(pkg.getName());
        log.debug("undoRemovedPackage: packageKey="+pkgKey);
		// An extension package of the same key installed since the removal blocks the undo. Two
		// extension versions of one key would otherwise be present.
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg1 = getPackageInfo(i);
			if (pkg1.getStatus() == PackageStatus.REMOVED)
				continue;
			String pkgName1 = pkg1.getName();
            log.debug("undoRemovedPackage: pkgName="+pkgName1);
			String pkgKey1 = getPackageKey(pkgName1);
            log.debug("undoRemovedPackage: pkgKey="+pkgKey1);
			if (pkgKey1.equals(pkgKey) && !pkg1.isOriginal()) {
				// package is extension package with same key, reject it
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_REMOVAL_REQUIRED,
					new Object[] {pkgName1});
			}
		}
		
		// create lock around making package and modules active again
		synchronized (pkg) {
			// mark package as active by deleting removal marker file
			File markerFile = new File(libExtDir, pkg.getName()+".jmpkg.jmdel");
			if (!markerFile.isFile()) {
	            log.debug("undoRemovedPackage: no package removal marker file "+
	                markerFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
			}
			if (markerFile.delete()) {
				// unmark the package's removed modules
				pkg.setStatus(PackageStatus.ACTIVE);
				boolean deleteError = false;
				synchronized (moduleListLock) {
					ArrayList<ModuleInfo> modules = pkg.getModules();
					for (int i = 0; i < modules.size(); i++) {
						ModuleInfo module = modules.get(i);
						
						// unmark module as removed, if marked
						synchronized (module) {
			                if (module.getStatus() == ModuleStatus.REMOVED) {
		                        markerFile = new File(libExtDir, module.getName()+".jmdel");
		    					if (markerFile.isFile()) {
		                            log.debug("undoRemovedPackage: deleting module removal marker "+
		                                "file "+markerFile);
		    						if (markerFile.delete()) {
		    							File moduleFile = new File(libExtDir, module.getName());
		    							// File equality compares path strings. The module returns
		    							// to INACTIVE only if inactiveModules holds the same
		    							// libExtDir-plus-name path; otherwise it becomes ACTIVE.
		    							module.setStatus(inactiveModules.contains(moduleFile) ?
		    								ModuleStatus.INACTIVE : ModuleStatus.ACTIVE);
		    						}
		    						else {
		                                log.debug("undoRemovedPackage: unable to delete"+
		                                    " module removal marker file "+markerFile);
		    							deleteError = true;
										module.setStatus(ModuleStatus.ERROR);
		    						}
		    					}
		    					else {
		                            log.debug("undoRemovedPackage: no module removal marker file "+
		                                markerFile);
									module.setStatus(ModuleStatus.ERROR);
		                            deleteError = true;
		    					}
			                }
						}
					}
				}

				if (deleteError)
					throw new RuntimeActionException(RuntimeActionException.MODULE_MARKER_DELETE_ERROR);
			}
			else {
                log.debug("undoRemovedPackage: unable to delete package removal marker file "+
                    markerFile);
				pkg.setStatus(PackageStatus.ERROR);
				throw new RuntimeActionException(RuntimeActionException.PACKAGE_MARKER_DELETE_ERROR);
			}
		}
	}

	/**
	 * Return true if the supplied module <i>mod</i> is present in a package
	 * in the package list; otherwise, return false.
	 */
	private boolean isModuleNeeded(ModuleInfo mod) {
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg1 = packageList.get(i);
			if (pkg1.hasModuleInfo(mod))
				return true;
		}
		return false;
	}

	private boolean isModuleNeeded(ModuleInfo mod, PackageStatus status) {
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pkg1 = packageList.get(i);
			if (pkg1.getStatus() == status && pkg1.hasModuleInfo(mod))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the downloaded temp file in libExtDir. On any failure it throws, and deletes the
	 * partial file where possible.
	 */
	private File downloadFile(String urlString, String targetFileName,
			String jmpkgName) throws RuntimeActionException {
		int bytesRead = 0;
		URL url;

		InputStream in;
		URLConnection conn;
		
		File tempFile;
		OutputStream out;
		
		// declare return value defining whether exit was normal
		File result = null;

		// Example: target "foo-1.2.jmpkg" is written as "foo-1.2.jmpkg.jmnew.jmtemp" in libExtDir.
		// installPackage later renames it to the ".jmnew" name. The rollback code builds these
		// same suffixes, so they must stay in step.
		String tempFileName = targetFileName + ".jmnew" + ".jmtemp";
        log.debug("downloadFile: opening input stream for download URL (unencoded) "+
        	urlString);
		try {
			// deal with characters that need encoding when creating URL
			String newUrlString =
				(new URI("http", urlString.substring(5), null)).toASCIIString();
			url = new URI(newUrlString).toURL();
		} catch (Exception e) {
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_INVALID, new Object[] {targetFileName});
		}
        log.debug("downloadFile: encoded download URL is "+url);
		
		// connect to download URL
		try {
			conn = url.openConnection();
			conn.setRequestProperty("User-Agent", programName+"/"+programVersion);
			conn.connect();
			// a missing http resource is known only from the response code
			if (conn instanceof HttpURLConnection && ((HttpURLConnection)conn).getResponseCode() ==
				HttpURLConnection.HTTP_NOT_FOUND)
				throw new IOException("HTTP not found");
			in = null;
		}
		catch (IOException e) {
			log.debug("Error connecting to download URL "+urlString+": "+e);
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_NOT_FOUND, new Object[]
				{targetFileName});
		}

		// get input stream
		try {
		    in = conn.getInputStream();
		    // add buffering of input stream
		    in = new BufferedInputStream(in);
		}
		catch (IOException e) {
			if (in != null) {
				try {
					// close stream on error after open
					in.close();
				}
				catch (IOException e1) {}
			}
			log.debug("Error opening input stream for download URL "+urlString+": "+e);
			throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_OPEN_ERROR);
		}
		
		// open output stream on new temporary file to push input stream to
		tempFile = new File(libExtDir,tempFileName);
		out = null;
		try {
			try {
	            // open output stream on downloaded target file
	            log.debug("downloadFile: opening output stream for new download file "+
	                tempFileName);
				out = new FileOutputStream(tempFile);
				// add buffering of output stream
				out = new BufferedOutputStream(out);
			}
			catch (IOException e) {
				if (out != null) {
					try {
						out.close();
					}
					catch (IOException e1) {}
				}
				log.debug("Error opening output stream for new download file "+
					tempFileName+": "+e);
				try {
					in.close();
				}
				catch (IOException e1) {}
				throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_CREATE_ERROR);
			}
			
			// copy input stream to output stream until end reached
			try {
				byte[] buf = new byte[BUFSIZE];
				long totalBytesRead = 0L;
				while (true) {
					bytesRead = in.read(buf, 0, buf.length);
					if (bytesRead == -1)
						break;
					if (totalBytesRead == 0)
					    // only log once, to avoid performance impact
	                    log.debug("downloadFile: read "+bytesRead+" bytes from download URL "+
	                    	urlString);
					out.write(buf, 0, bytesRead);
					totalBytesRead += bytesRead;
					// reset so that a failure in the next read is reported as
					// a read error
					bytesRead = 0;
				}
	            log.debug("downloadFile: wrote "+totalBytesRead+" bytes to new download file "+
	            	tempFileName);
			}
			catch (IOException e) {
				if (bytesRead == 0) {
	                log.debug("Error reading input stream for download URL "+urlString+
	                	": "+e);
					throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_READ_ERROR);
				}
				else {
	                log.debug("Error writing output stream for new download file "+tempFileName+": "+
	                	e);
					throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_WRITE_ERROR);
				}
			}
			finally {
				try {
					out.close();
				}
				catch (IOException e) {
					if (bytesRead == -1) {
	                    log.debug("Error closing output stream for new download file "+
	                    	tempFileName+": "+e);
	                    // A close failure after a complete copy must still count as a failed
	                    // download. Moving bytesRead off -1 makes the outer finally delete the
	                    // temp file. BUFSIZE also keeps a later input-close failure from replacing
	                    // this exception.
	                    bytesRead = BUFSIZE;
						throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_FILE_CLOSE_ERROR);
					}
				}
				finally {
					try {
						in.close();
					}
					catch (IOException e) {
						if (bytesRead == -1) {
	                        log.debug("Error closing input stream for download URL "+
	                        	urlString+": "+e);
	                        bytesRead = 0;
							throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_DATA_CLOSE_ERROR);
						}
					}
				}
			}
		}
		finally {
			// attempt to delete temp file if download failed
			if (bytesRead != -1) {
				if (tempFile.isFile()) {
					log.debug("downloadFile: deleting incomplete target file "+tempFileName);
					if (!tempFile.delete()) {
				        log.debug("downloadFile: unable to delete incomplete target file "+
				        	tempFileName);
				        // If the partial file cannot be deleted, an ERROR entry is recorded under
				        // the package name, adding a placeholder with null properties when none
				        // exists. From then on getPackageInfo and the indexed lookup throw
				        // PACKAGE_ERROR for the whole list. The placeholder's properties are
				        // therefore never read through them.
				        synchronized (packageListLock) {
				        	PackageInfo pkg = getPackageInfo(jmpkgName);
				        	if (pkg != null)
				        		pkg.setStatus(PackageStatus.ERROR);
				        	else {
				        		pkg = new PackageInfo(jmpkgName, null, false,
									PackageStatus.ERROR);
				        		packageList.add(pkg);
				        		Collections.sort(packageList);
				        	}
				        }
					}
				}
			}
			else
				result = tempFile;
		}
		return result;
	}

	private ArrayList<String> getPackageModules(Properties props) {
		ArrayList<String> modules = new ArrayList<String>();
		String moduleList = props.getProperty(".modules");
		if (moduleList != null) {
		    for (int i = 0, j; i < moduleList.length(); i = j+1) {
		    	j = moduleList.indexOf(',', i);
		    	if (j == -1)
		    		j = moduleList.length();
		    	modules.add(moduleList.substring(i, j).trim());
		    }
		}
		return modules;
	}

	private Properties getPackageProperties(File packageFile)
			throws RuntimeActionException {
		FileInputStream in;
		// attempt to open package file
		try {
			in = new FileInputStream(packageFile);
		}
		catch (IOException e) {
            log.debug("Error opening package file "+packageFile.getName()+": "+
            	e);
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_OPEN_ERROR);
		}
		
		// create a buffered reader on the package file to parse properties into
		// a properties object for later use
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		Properties props = new Properties();
		try {
			props.load(rd);
		}
		catch (IOException e) {
            log.debug("Error reading package file "+packageFile.getName()+": "+
            	e);
			throw new RuntimeActionException(RuntimeActionException.PACKAGE_READ_ERROR);
		}
		finally {
            try {
        		rd.close();
            }
            catch (IOException e) {}
		}
		
		return props;
	}

	/**
	 * Keeps everything up to and including the last dash and appends "*". Example: "foo-bar-1.2"
	 * gives "foo-bar-*". A name without a dash gives "*". A key of the form "foo-*" maps to
	 * itself, so getPackageKey can be applied to keys as well as names.
	 */
	private static String getPackageKey(String packageName) {
		// get last "-" preceding package key
		int i = packageName.lastIndexOf('-');
		return packageName.substring(0, i+1)+"*";
	}

	/**
	 * Returns the text after the last dash only if it is non-empty and made of digits and dots.
	 * Example: "foo-1.2" gives "1.2". "foo-", "-1" and "foo-1a" give null. A null result marks an
	 * invalid package name everywhere in this class.
	 */
	private static String getPackageVersion(String packageName) {
		// get version string part following last "-"
		int i = packageName.lastIndexOf('-');
		if (i > 0 && i < packageName.length()-1) {
			String versionString = packageName.substring(
				i+1, packageName.length());
			// test that string is all versionlike characters
			for (int j = 0; j < versionString.length(); j++) {
				char c = versionString.charAt(j);
				if (!(c == '.' || c >= '0' && c <= '9'))
					return null;
			}
			return versionString;
		}
		else
			return null;
	}

	private boolean comparePackageVersion(String pkgVersion1, String pkgVersion2,
			String operator) throws RuntimeActionException {
		if ("{lt}".equals(operator))
	    	return compareVersion(pkgVersion1, pkgVersion2) < 0;
		else if ("{le}".equals(operator))
	    	return compareVersion(pkgVersion1, pkgVersion2) <= 0;
		else if ("{eq}".equals(operator))
	    	return compareVersion(pkgVersion1, pkgVersion2) == 0;
		else if ("{ge}".equals(operator))
	    	return compareVersion(pkgVersion1, pkgVersion2) >= 0;
		else if ("{gt}".equals(operator))
	    	return compareVersion(pkgVersion1, pkgVersion2) > 0;
		else
			throw new RuntimeActionException("Package comparison failure for "+
				pkgVersion1+" and "+pkgVersion2+": "+operator, RuntimeActionException.ACTION_ERROR);
	}

	/**
	 * Example: "Lib(x)-1.2.jar" gives "lib()-*", so builds that differ only in the bracketed
	 * suffix share a key. "lib()" is left as it is. A name without a valid version gives null.
	 */
	private static String getModuleKey(String moduleName) {
		// if module name contains short name, version number, and extension,
		// test whether can compress the version number
		if (getModuleVersion(moduleName) != null) {
		    // extension (result not used)
		    moduleName.substring(moduleName.length() - 4).toLowerCase();
		    // get last "-" preceding version string
		    String moduleKey =
		    	moduleName.substring(0, moduleName.lastIndexOf('-')).toLowerCase();
		    if (moduleKey.charAt(moduleKey.length() - 1) == ')') {
		        int i = moduleKey.lastIndexOf('(');
		        if (i > 0 && i < moduleKey.length()-2)
			        moduleKey = moduleKey.substring(0, i)+"()";
		    }
		    return moduleKey + "-*";
		}
		else
		    return null;
	}

	/**
	 * The last four characters are taken as the extension. Example: "lib-1.2.jar" gives "1.2". The
	 * dash must leave at least one version character before the extension, so "lib-.jar" gives
	 * null.
	 */
	private static String getModuleVersion(String moduleName) {
		// get version string part following last "-"
		int i = moduleName.lastIndexOf('-');
		if (i > 0 && i < moduleName.length()-5) {
			// omit the four-character extension
			String versionString =
				moduleName.substring(i+1, moduleName.length()-4);
			// test that string is all versionlike characters
			for (int j = 0; j < versionString.length(); j++) {
				char c = versionString.charAt(j);
				if (!(c == '.' || c >= '0' && c <= '9'))
					return null;
			}
			return versionString;
		}
		else
			return null;
	}

	/**
	 * Compares dot-separated numbers left to right and returns their difference, not just its
	 * sign. Example: "1.2" against "1.10" gives 2-10 = -8. An empty segment counts as 0. When one
	 * string runs out first, it is the smaller: "1.2" against "1.2.0" gives -1.
	 */
	private static int compareVersion(String version1, String version2)
			throws RuntimeActionException {
	    int i1 = 0;
	    int i2 = 0;
	    while (true) {
	    	// get next version number substrings separated by dots
	    	int j1 = version1.indexOf('.', i1);
	    	if (j1 == -1)
	    		j1 = version1.length();
	    	int j2 = version2.indexOf('.', i2);
	    	if (j2 == -1)
	    		j2 = version2.length();
	    	String number1 = version1.substring(i1, j1);
	    	String number2 = version2.substring(i2, j2);
	    	int intNumber1 = 0;
	    	int intNumber2 = 0;
	    	try {
		    	if (!"".equals(number1))
	    	    	intNumber1 = (new Integer(number1)).intValue();
		    	if (!"".equals(number2))
	    	    	intNumber2 = (new Integer(number2)).intValue();
	    	}
	    	catch (NumberFormatException e) {
				throw new RuntimeActionException("Version comparison failure for "+
					version1+" and "+version2, RuntimeActionException.ACTION_ERROR);
	    	}

	    	// return if number substrings differ
	    	if (intNumber1 != intNumber2)
	    		return intNumber1 - intNumber2;
	    	
	    	// return if either number is last
	    	if (j1 == version1.length()) {
	    		if (j2 == version2.length())
	    			return 0;
	    		else
	    			return -1;
	    	}
	    	else {
	    		if (j2 == version2.length())
	    			return 1;
	    		// else skip past dot separator
	    		else {
	    			i1 = j1+1;
	    			i2 = j2+1;
	    		}
	    	}
	    }
	}
	
    /**
     * Only the first error is kept; later ones are ignored.
     */
    private void setLaunchError(String errorMessage) {
        if (launchError == null)
        	launchError = errorMessage;
    }

	// true if the name is a single file name without any directory part
	private static boolean isPlainFileName(String name) {
		// Rejects any name with a separator, "." or "..", and any name that File would reduce to a
		// shorter last part. Example: "a/b.jar" is rejected.
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1 &&
			!".".equals(name) && !"..".equals(name) &&
			name.equals(new File(name).getName());
	}

	private File getModuleFile(ArrayList<File> files, String name, int from) {
		for (int i = from; i < files.size(); i++) {
			File file = files.get(i);
			if (name.equals(file.getName()))
			    return file;
		}
		return null;
	}
	
	/**
	 * Only modules of the same kind match, so an original package links only original modules and
	 * an extension package only libExtDir modules.
	 */
	private ModuleInfo findModuleInfo(String name, boolean orig) {
		for (int i = 0; i < moduleList.size(); i++) {
			ModuleInfo info = moduleList.get(i);
			if (name.equals(getAbstractModuleName(info.getName())) &&
			    orig == info.isOriginal())
				return info;
		}
		return null;
	}

	/**
	 * Example: "lib(x)-1.2.jar" becomes "lib()-1.2.jar", which is the form module names take in a
	 * package's ".modules" list. A name whose part before the last dash does not end in a
	 * non-empty bracket is returned unchanged.
	 */
	private String getAbstractModuleName(String name) {
		// get portion before last dash
		int i = name.lastIndexOf('-');
		String s1 = name.substring(0, i);
		// if ends in ), substitute () for suffix between matching parenthesis
		if (s1.charAt(s1.length() - 1) == ')') {
			int j = s1.lastIndexOf('(');
			if (j > 0 && j < s1.length()-2) {
				s1 = s1.substring(0, j) + "()";
				String s2 = name.substring(i);
				return s1 + s2;
			}
		}
		return name;
	}

	private ModuleInfo getModuleInfo(String name) throws RuntimeActionException {
		for (int i = 0; i < moduleList.size(); i++) {
			ModuleInfo info = moduleList.get(i);
			if (name.equals(info.getName())) {
				if (info.getStatus() == ModuleStatus.ERROR)
					throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
				else
					return info;
			}
		}
		return null;
	}

	private ModuleInfo getModuleInfo(int i) throws RuntimeActionException {
        ModuleInfo info = moduleList.get(i);
        if (info.getStatus() == ModuleStatus.ERROR)
        	throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
        else
        	return info;
	}

	private PackageInfo getPackageInfo(String name) throws RuntimeActionException {
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo info = packageList.get(i);
			if (name.equals(info.getName())) {
				if (info.getStatus() == PackageStatus.ERROR)
					throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
				else
					return info;
			}
		}
		return null;
	}

	private PackageInfo getPackageInfo(int i) throws RuntimeActionException {
        PackageInfo info = packageList.get(i);
        if (info.getStatus() == PackageStatus.ERROR)
        	throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
        else
        	return info;
	}

	/**
	 * A null cname lists the components of all contexts. Each entry is "name,type,context,Status".
	 */
	private synchronized String getContextComponentStatusInfo(String cname) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < contextList.size(); i++) {
			ContextInfo contextInfo = contextList.get(i);
			if (cname == null || cname.equals(contextInfo.getName())) {
				ArrayList<ComponentInfo> list = contextInfo.getComponents();
				for (int j = 0; j < list.size(); j++) {
					ComponentInfo compInfo = list.get(j);
					if (sb.length() > 0)
						sb.append(',');
					sb.append(compInfo.getName());
					sb.append(',');
					sb.append(compInfo.getType());
					sb.append(',');
					sb.append(compInfo.getContextInfo().getName());
					sb.append(',');
						sb.append(compInfo.getStatus().toString());
				}
			}
		}
		return sb.toString();
	}

	private synchronized String getContextStatusInfo(String name) {
		for (int i = 0; i < contextList.size(); i++) {
			ContextInfo info = contextList.get(i);
			if (name.equals(info.getName())) {
				return name+","+info.getStatus();
			}
		}
		return "";
	}

	private synchronized String getComponentStatusInfo(String name) {
		for (int i = 0; i < contextList.size(); i++) {
			ContextInfo contextInfo = contextList.get(i);
			ArrayList<ComponentInfo> list = contextInfo.getComponents();
			for (int j = 0; j < list.size(); j++) {
				ComponentInfo compInfo = list.get(j);
				if (name.equals(compInfo.getName()))
				    return name+","+compInfo.getType()+","+
				        compInfo.getContextInfo().getName()+","+
				        compInfo.getStatus();
			}
		}
		return "";
	}

	private synchronized String getComponentContextStatusInfo(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < contextList.size(); i++) {
			ContextInfo contextInfo = contextList.get(i);
			ArrayList<ComponentInfo> list = contextInfo.getComponents();
			for (int j = 0; j < list.size(); j++) {
				ComponentInfo compInfo = list.get(j);
				if (name.equals(compInfo.getName())) {
					sb.append(contextInfo.getName());
					sb.append(',');
					sb.append(contextInfo.getStatus().toString());
					break;
				}
			}
			if (sb.length() > 0)
				break;
		}
		return sb.toString();
	}

	private synchronized ComponentInfo getComponentInfo(String compName) {
		for (int i = 0; i < contextList.size(); i++) {
			ContextInfo contextInfo = contextList.get(i);
			ArrayList<ComponentInfo> list = contextInfo.getComponents();
			for (int j = 0; j < list.size(); j++) {
				ComponentInfo compInfo = list.get(j);
				if (compName.equals(compInfo.getName()))
					return compInfo;
			}
		}
		return null;
	}

	/**
	 * Requests are served in submission order. An interrupt is ignored, and waiting continues
	 * until a request arrives.
	 */
	private Request waitForRequest() {
		synchronized (requestListLock) {
			while (true) {
				Request request = requestList.pollFirst();
				if (request != null)
					return request;
				try {
					requestListLock.wait();
				}
				catch (InterruptedException e) {}
			}
		}
	}

	private void submitRequest(Request request) {
		synchronized (requestListLock) {
			requestList.addLast(request);
			requestListLock.notify();
		}
	}
	
	private void exitRuntime() {
		try {			
			// remove shutdown hook from runtime
			Runtime.getRuntime().removeShutdownHook(shutdownThread);
			// stop root context
			rootContext.stop();
			// set runtime exit flag
            log.debug("setting runtime exit flag");
			// exitFlag is set before listeners are told, so the shutdown hook will not send a
			// second runtimeExit.
			exitFlag = true;
			// execute runtime exit activity
            log.debug("sending runtimeExit events to all listeners");
			runtimeExit();
		}
		catch (LogErrorException e) {
			log.exit(-1);
		}
		catch (LogFatalException e) {
			log.exit(-1);
		}
		catch (Throwable e) {
			log.printStackTrace(e);
			log.exit(-1);
		}
	}

	private void createShutdownThread() {
    	shutdownThread = new Thread() {
    		public void run() {
    			// signal that the runtime is shutdown before executing any code
    			// that does an exit that does not cause a shutdown
    			shutdown = true;

    			// log shutdown message if stopping was not initiated by
    			// stopRuntime
    			if (!stopping) {
			        LogImpl log = (LogImpl)RuntimeImpl.this.log;
    			    if (!log.isSystemExit())
				        RuntimeImpl.this.log.println("ending "+programName);
    			}
    			
    			stopRootContext();
    			
    			// signal runtime exit event only if not already signalled
    			if (!exitFlag) {
    				exitFlag = true;
    				runtimeExit();
    			}
    		}
    	};
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}

	private void startupComplete() {
        log.debug(">>> EVENT >>> startupComplete");
        for (RuntimeEvents listener : runtimeEvents) {
            listener.startupComplete();
        }
        // In quiet mode the log streams close only after all listeners have been told that startup
        // completed.
        if (log.isQuiet())
        	((LogImpl)log).closeStreams();
	}

	private void runtimeExit() {
        log.debug(">>> EVENT >>> runtimeExit");
        for (RuntimeEvents listener : runtimeEvents) {
            listener.runtimeExit();
        }
	}

	private class TimerThread extends Thread {

		private ArrayList<TimerAction> timerActions;

		public TimerThread() {
			timerActions = new ArrayList<TimerAction>();
		}
		
		@Override
		public void run() {
			while (true) {
				if (isStopping())
					return;
				
				Runnable action = null;
				long waitMillis;
				synchronized (this) {
					while (true) {
						if (timerActions.size() > 0) {
							TimerAction timerAction = timerActions.get(0);
							waitMillis = timerAction.getTimeMillis() -
								System.currentTimeMillis();
							if (waitMillis <= 0) {
								timerActions.remove(0);
								action = timerAction.getAction();
								break;
							}
						}
						else
							waitMillis = 0;
						try {
							wait(waitMillis);
						}
						catch (InterruptedException e) {
							return;
						}
					}
				}

				// The action runs outside the lock, so it may schedule further timer actions. Any
				// exception from an action ends the timer thread for good, and later actions never
				// run.
				try {
					action.run();
				}
				catch (ActionException e) {
					// exit timer thread
					return;
				}
				catch (Throwable e) {
					log.reportException(e);
					// exit timer thread
					return;
				}
			}
		}

		public void addAction(final Runnable action, long millis) {
			long timeMillis = System.currentTimeMillis() + millis;
			TimerAction timerAction = new TimerAction(action, timeMillis);
			synchronized (this) {
				// Scans from the end, so the new action goes after every action due at the same
				// time or earlier. Equal deadlines therefore run in the order they were added.
				for (int i = timerActions.size(); i > 0; i--) {
					if (timeMillis >= timerActions.get(i - 1).getTimeMillis()) {
						timerActions.add(i, timerAction);
						return;
					}
				}
				// Only a new head moves the earliest deadline, so only then is the waiting thread
				// woken to recompute its wait.
				timerActions.add(0, timerAction);
				notify();
			}
		}
	}

	private class ActionThread extends Thread {

		private ArrayList<Runnable> actions;

		public ActionThread() {
			actions = new ArrayList<Runnable>();
		}
		
		@Override
		public void run() {
			while (true) {
				// isStopping is checked only between actions. A thread blocked in wait ends only
				// through the interrupt sent at the end of run().
				if (isStopping())
					return;
				
				Runnable action = null;
				synchronized (this) {
					while (actions.size() == 0) {
						try {
							wait();
						}
						catch (InterruptedException e) {
							return;
						}
					}
					action = actions.remove(0);
				}

				// As with the timer thread, one throwing action ends the action thread for good.
				// Actions queued after it never run.
				try {
					action.run();
				}
				catch (ActionException e) {
					// exit action thread
					return;
				}
				catch (Throwable e) {
					log.reportException(e);
					// exit action thread
					return;
				}
			}
		}

		public void addAction(final Runnable action) {
			synchronized (this) {
				actions.add(action);
				notify();
			}
		}
	}

	/**
	 * context is null for START_ALL and EXIT requests.
	 */
	private static class Request {
		
		private RequestType type;
		private Context context;
	
		public Request(RequestType type) {
			super();
			this.type = type;
		}
		
		public Request(RequestType type, Context context) {
			super();
			this.type = type;
			this.context = context;
		}
		
		public RequestType getType() {
			return type;
		}
		
		public ContextImpl getContextImpl() {
			return (ContextImpl)context;
		}
	}
	
	private static class ContextInfo {
		private Context context;
		private ArrayList<ComponentInfo> compList;
		private RuntimeStatus status;

		public ContextInfo(Context context) {
			this.context = context;
			this.compList = new ArrayList<ComponentInfo>();
			this.status = RuntimeStatus.UNKNOWN;
		}
	
		public Context getContext() {
			return context;
		}
		
		public RuntimeStatus getStatus() {
			return status;
		}
	
		public void setStatus(RuntimeStatus status) {
			this.status = status;
		}
		
		public String getName() {
			return context.getName();
		}
		
        public synchronized void addComponentInfo(ComponentInfo compInfo) {
            compList.add(compInfo);
        }
        
        public synchronized void removeComponentInfo(ComponentInfo compInfo) {
        	compList.remove(compInfo);
        }
        
		public synchronized ArrayList<ComponentInfo> getComponents() {
			return compList;
		}
	}

	private static class ComponentInfo {
		private Component comp;
		private ContextInfo contextInfo;
		private RuntimeStatus status;

		public ComponentInfo(Component comp, ContextInfo contextInfo) {
			this.comp = comp;
			this.contextInfo = contextInfo;
			this.status = RuntimeStatus.UNKNOWN;
		}

		public Component getComponent() {
			return comp;
		}

		public ContextInfo getContextInfo() {
			return contextInfo;
		}

		public RuntimeStatus getStatus() {
			return status;
		}

		public void setStatus(RuntimeStatus status) {
			this.status = status;
		}
		
		public String getName() {
			return contextInfo.getContext().getComponentName(comp);
		}
		
		public String getType() {
			return comp.getClass().getName();
		}
	}

	private static class PackageInfo implements Comparable<PackageInfo> {

		private String name;
		private Properties props;
		private boolean original;
		private PackageStatus status;
		private ArrayList<ModuleInfo> modules;
		private ArrayList<String> requires;
		private ArrayList<String> conflicts;

		public PackageInfo(String name, Properties props, boolean original,
			PackageStatus status) {
			this.name = name;
			this.props = props;
			this.original = original;
			this.status = status;
			this.modules = new ArrayList<ModuleInfo>();
			this.requires = new ArrayList<String>();
			this.conflicts = new ArrayList<String>();
		}

		public String getName() {
			return name;
		}
		
		/**
		 * Missing properties read as "", never null, so callers can compare with "" directly.
		 */
		public String getProperty(String key) {
			String result = props.getProperty(key);
			return (result != null ? result.trim() : "");
		}
		
		public boolean isOriginal() {
			return original;
		}

		public PackageStatus getStatus() {
			return status;
		}

		public void setStatus(PackageStatus status) {
			this.status = status;
		}
		
		public synchronized void addModuleInfo(ModuleInfo module) {
			modules.add(module);
		}
		
		public synchronized ModuleInfo getModuleInfo(String name) {
			for (int i = 0; i < modules.size(); i++) {
				ModuleInfo module = modules.get(i);
				if (module.equals(name))
					return module;
			}
			return null;
		}
		
		public synchronized boolean hasModuleInfo(ModuleInfo mod) {
			for (int i = 0; i < modules.size(); i++) {
				if (mod == modules.get(i))
					return true;
			}
			return false;
		}

		public ArrayList<ModuleInfo> getModules() {
			return modules;
		}

		public void addRequires(String name) {
			requires.add(name);
		}
		
		public ArrayList<String> getRequires() {
			return requires;
		}
		
		public void addConflict(String name) {
			conflicts.add(name);
		}
		
		public ArrayList<String> getConflicts() {
			return conflicts;
		}

		// compare packages by name, putting REMOVED packages after
		// non-REMOVED packages of the same name
		public int compareTo(PackageInfo pkg) {
			if (pkg == null)
				throw new NullPointerException("can't compare null");
			
			if (this.equals(pkg))
				return 0;
			
			int result = name.compareTo(pkg.name);
			if (result != 0)
				return result;
			
			if (status == PackageStatus.REMOVED &&
			    pkg.status != PackageStatus.REMOVED)
				return 1;
			else if (status != PackageStatus.REMOVED &&
			    pkg.status == PackageStatus.REMOVED)
			    return -1;
			
			throw new RuntimeException("midaZa internal error: PackageInfo comparison failure");
		}

		public String toString() {
			return name+","+getProperty(".name")+","+status+
			    (original ? "+Original" : "");
		}
	}

	private static class ModuleInfo implements Comparable<ModuleInfo> {
		
		private String name;
		private boolean original;
		private ModuleStatus status;
		private ModuleStatus origStatus;

		public ModuleInfo(String name, boolean original, ModuleStatus status) {
			this.name = name;
			this.original = original;
			this.status = status;
			this.origStatus = status;
		}

		public String getName() {
			return name;
		}
		
		public boolean isOriginal() {
			return original;
		}

		public ModuleStatus getStatus() {
			return status;
		}

		public void setStatus(ModuleStatus status) {
			this.status = status;
		}
		
        // compare modules by name, putting REMOVED modules and then INACTIVE
        // modules after the other modules of the same name
        public int compareTo(ModuleInfo module) {
			if (module == null)
				throw new NullPointerException("can't compare null");
        	
        	if (this.equals(module))
        		return 0;
          
			int result = name.compareTo(module.name);
			if (result != 0)
				return result;
			
			if (status == ModuleStatus.REMOVED &&
                module.status != ModuleStatus.REMOVED)
				return 1;
			else if (status != ModuleStatus.REMOVED &&
                    module.status == ModuleStatus.REMOVED)
                return -1;
			
			if (status == ModuleStatus.INACTIVE &&
			    module.status != ModuleStatus.INACTIVE)
				return 1;
			else if (status != ModuleStatus.INACTIVE &&
                    module.status == ModuleStatus.INACTIVE)
                return -1;
			
			throw new RuntimeException(
				"midaZa internal error: ModuleInfo comparison failure for "+
				    this+" and "+module);
        }

		/**
		 * origStatus keeps the status given at construction, so a removed module that started
		 * INACTIVE shows it. Example: "lib-1.2.jar,Removed+Inactive+Original".
		 */
		public String toString() {
			return name+","+status+
			    ((status == ModuleStatus.REMOVED &&
			    origStatus == ModuleStatus.INACTIVE)?
			    "+Inactive" : "")+
			    ((original) ? "+Original" : "");
		}
	}
	
	private static class TimerAction {
		
		private Runnable action;
		private long timeMillis;

		public TimerAction(Runnable action, long timeMillis) {
			this.action = action;
			this.timeMillis = timeMillis;
		}

		public Runnable getAction() {
			return action;
		}

		public long getTimeMillis() {
			return timeMillis;
		}
	}
}
