/*
 * Hands out a RuntimeActions object that forwards every call to the runtime given to the
 * constructor. init only stores its log and context, start and stop do no work, and the two name
 * methods return fixed strings. getService wraps the runtime in a private Proxy on its first call
 * and returns that same Proxy afterwards, so callers reach the runtime only through the
 * RuntimeActions methods, never as the runtime object itself.
 */
package org.midaza.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.Service;

/**
 * Wrapper for real RuntimeActions implementation.
 */
public class RuntimeService implements Component, Service {
    private Log log;
    private Context context;
    private RuntimeActions runtime;
    /**
     * Null until the first getService call, then kept for the life of this component.
     */
    private Proxy proxy;

    public RuntimeService(RuntimeActions runtime) {
        this.runtime = runtime;
    }

    @Override
    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
    }

    /**
     * Does no work, so getService gives a working Proxy whether or not start has run, because the
     * Proxy is built on demand.
     */
    @Override
    public void start() {
    }

    /**
     * Does no work, so a Proxy already handed out keeps forwarding to the runtime after stop.
     */
    @Override
    public synchronized void stop() {
    }

    /**
     * The null check makes the first call create the Proxy and every later call return that
     * instance, so all callers share one Proxy over the same runtime.
     */
    @Override
    public Object getService() {
        if (proxy == null) this.proxy = new Proxy(runtime);
        return proxy;
    }

    @Override
    public String getComponentName() {
        return "runtime";
    }

    @Override
    public String getContextName() {
        return "runtimeContext";
    }


    /**
     * Implements RuntimeActions by delegation alone: each method passes its arguments unchanged to
     * the wrapped runtime and returns its result or lets its RuntimeActionException propagate,
     * with no checks, caching or locking of its own. As a static nested class it holds no
     * reference to the enclosing RuntimeService.
     */
    private static class Proxy implements RuntimeActions {
        private RuntimeActions runtime;   // the actual runner service


        public Proxy(RuntimeActions runtime) {
            this.runtime = runtime;
        }


        /**
         * Starting and stopping a context goes straight to the runtime, so any
         * RuntimeActionException it throws reaches the caller unchanged.
         */
        @Override
        public void startContext(String context) throws RuntimeActionException {
            this.runtime.startContext(context);
        }

        @Override
        public void stopContext(String context) throws RuntimeActionException {
            this.runtime.stopContext(context);
        }

        @Override
        public void stopRuntime() {
            this.runtime.stopRuntime();
        }

        @Override
        public void relaunchRuntime() {
            this.runtime.relaunchRuntime();
        }

        /**
         * The status getters return the runtime's strings as they are, with no parsing or
         * formatting here.
         */
        @Override
        public String getAllContextStatus() {
            return runtime.getAllContextStatus();
        }

        @Override
        public String getAllComponentStatus() {
            return runtime.getAllComponentStatus();
        }

        @Override
        public String getContextStatus(String context) {
            return runtime.getContextStatus(context);
        }

        @Override
        public String getComponentStatus(String component) {
            return runtime.getComponentStatus(component);
        }

        @Override
        public String getContextComponentStatusList(String context) {
            return runtime.getContextComponentStatusList(context);
        }

        @Override
        public String getComponentContextStatus(String component) {
            return runtime.getComponentContextStatus(component);
        }

        @Override
        public String getHostAndPort() {
            return runtime.getHostAndPort();
        }

        @Override
        public String getAboutInfo() throws RuntimeActionException {
            return runtime.getAboutInfo();
        }

        @Override
        public String getErrorInfo() {
            return runtime.getErrorInfo();
        }

        @Override
        public String getLaunchError() {
            return runtime.getLaunchError();
        }

        @Override
        public String getProperty(String component, String property) {
            return runtime.getProperty(component, property);
        }

        /**
         * setProperty and saveProperty forward the same three arguments and differ only in which
         * runtime method they reach.
         */
        @Override
        public String setProperty(String component, String property, String value) {
            return runtime.setProperty(component, property, value);
        }

        @Override
        public String saveProperty(String component, String property, String value) {
            return runtime.saveProperty(component, property, value);
        }

        @Override
        public String getRuntimeVersion() {
            return runtime.getRuntimeVersion();
        }

        @Override
        public String getAllModuleStatus() throws RuntimeActionException {
            return runtime.getAllModuleStatus();
        }

        @Override
        public String getModuleStatus(String packageName) throws RuntimeActionException {
            return runtime.getModuleStatus(packageName);
        }

        @Override
        public String getAllPackageStatus() throws RuntimeActionException {
            return runtime.getAllPackageStatus();
        }

        @Override
        public String getPackageStatus(String packageName) throws RuntimeActionException {
            return runtime.getPackageStatus(packageName);
        }

        @Override
        public String getAllPackageProperties(String component) throws RuntimeActionException {
            return runtime.getAllPackageProperties(component);
        }

        @Override
        public String getPackageProperty(String packageName, String property) throws RuntimeActionException {
            return runtime.getPackageProperty(packageName, property);
        }

        @Override
        public String getPackageAboutInfo(String packageName) throws RuntimeActionException {
            return runtime.getPackageAboutInfo(packageName);
        }

        /**
         * The package operations pass the package name and both URIs straight through, so null or
         * malformed values are left for the runtime to handle.
         */
        @Override
        public void checkPackage(String packageName, String sourceURI, String repositoryURI) throws RuntimeActionException {
            runtime.checkPackage(packageName, sourceURI, repositoryURI);
        }

        @Override
        public void installPackage(String packageName, String sourceURI, String repositoryURI) throws RuntimeActionException {
            runtime.installPackage(packageName, sourceURI, repositoryURI);
        }

        @Override
        public void removePackage(String packageName) throws RuntimeActionException {
            runtime.removePackage(packageName);
        }

        @Override
        public void undoPackage(String packageName) throws RuntimeActionException {
            runtime.undoPackage(packageName);
        }

        /**
         * Log positions and lengths are forwarded as int in both directions, with no range check
         * on startPosition or requestedLength here.
         */
        @Override
        public int getLogDataLength() {
            return runtime.getLogDataLength();
        }

        @Override
        public String getLogData(int startPosition, int requestedLength) {
            return runtime.getLogData(startPosition, requestedLength);
        }

        @Override
        public int getLogStart() {
            return runtime.getLogStart();
        }

        @Override
        public void setLogStart(int start) {
            runtime.setLogStart(start);
        }

        @Override
        public void setLogUpdates(boolean enable) {
            runtime.setLogUpdates(enable);
        }

        /**
         * The runtime's boolean is returned as is, so its meaning for a duplicate or unknown
         * listener is set by the runtime.
         */
        @Override
        public boolean addEventListener(RuntimeEvents listener) {
            return runtime.addEventListener(listener);
        }

        @Override
        public boolean removeEventListener(RuntimeEvents listener) {
            return runtime.removeEventListener(listener);
        }

        /**
         * Both runAction overloads and runAsync hand the Runnable to the runtime, which decides
         * when and on which thread it runs.
         */
        @Override
        public void runAction(Runnable action) {
            runtime.runAction(action);
        }

        @Override
        public void runAction(Runnable action, long millis) {
            runtime.runAction(action, millis);
        }

        @Override
        public void runAsync(Runnable action) {
            runtime.runAsync(action);
        }

        @Override
        public boolean isShutdown() {
            return runtime.isShutdown();
        }

    }
}
