package org.midaza.core;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads components from the launcher's locations. Classes of the parent packages come from the
 * class loader that loaded the runtime where it has them, so components share the runtime's
 * types; the others are looked up in the locations. A location may be a jar stored in a zip module, written as
 * jar:zipjar:&lt;zip URL&gt;?/&lt;entry&gt;!/.
 */
public class ComponentClassLoader extends URLClassLoader {

	private static boolean zipJarRegistered;

	/**
	 * Parent-package classes are asked of this loader first, so they match the runtime's own.
	 */
	private ClassLoader runtimeClassLoader = ComponentClassLoader.class.getClassLoader();
	private ArrayList<String> parentPackages = new ArrayList<String>();
	private ArrayList<String> localPackages = new ArrayList<String>();
	private String configDir;
	private LogImpl log;

	public ComponentClassLoader(URL[] locations, ClassLoader parent, String configDir, LogImpl log) {
		super(locations, parent);
		this.configDir = configDir;
		this.log = log;
	}

	/**
	 * Sharing org.midaza gives components and runtime one Component, Log and Context type.
	 */
	public void init() {
		addParentPackage("org.midaza");
		addParentPackage("org.openhome");   // the ohNet stand-in: one in-process network
		log.debug("component class loader for " + configDir + " with " + getURLs().length
				+ " locations");
	}

	public void addParentPackage(String packageName) {
		parentPackages.add(packageName);
	}

	/**
	 * A local package is never taken from the runtime's loader, even inside a parent package.
	 */
	public void addLocalPackage(String packageName) {
		localPackages.add(packageName);
	}

	/**
	 * Closes the jars the locations opened; a failure is only logged at debug level.
	 */
	public void closeJarFiles() {
		try {
			close();
		}
		catch (IOException e) {
			log.debug("error closing class loader: " + e);
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (isParentClass(name)) {
			try {
				return runtimeClassLoader.loadClass(name);
			}
			catch (ClassNotFoundException e) {
				// not one of the runtime's classes: look in the locations
			}
		}
		// Other classes, and parent-package classes the runtime lacks, take the usual
		// URLClassLoader path.
		return super.loadClass(name, resolve);
	}

	private boolean isParentClass(String className) {
		return inPackages(className, parentPackages) && !inPackages(className, localPackages);
	}

	private static boolean inPackages(String className, ArrayList<String> packages) {
		for (String packageName : packages) {
			// The dot keeps org.midazax from matching org.midaza.
			if (className.startsWith(packageName + "."))
				return true;
		}
		return false;
	}

	/**
	 * Makes zipjar URLs known to the JVM; called once before any such URL is built.
	 */
	public static synchronized void registerZipJarHandler() {
		// URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws.
		if (zipJarRegistered)
			return;
		// Other protocols get null and keep the JVM's own handlers.
		URL.setURLStreamHandlerFactory(
				protocol -> "zipjar".equals(protocol) ? new ZipJarHandler() : null);
		zipJarRegistered = true;
	}

	/**
	 * zipjar:&lt;zip URL&gt;?/&lt;entry&gt; reads the entry of a local zip file.
	 */
	private static class ZipJarHandler extends URLStreamHandler {

		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return new URLConnection(url) {
				@Override
				public void connect() { }

				@Override
				public InputStream getInputStream() throws IOException {
					// getFile keeps the query: file:/m.zip?/lib/a.jar splits into zip file:/m.zip
					// and entry lib/a.jar.
					String spec = getURL().getFile();
					int split = spec.indexOf("?/");
					if (split == -1)
						throw new IOException("No entry in " + getURL());
					ZipFile zipFile;
					try {
						zipFile = new ZipFile(new File(new URI(spec.substring(0, split))));
					}
					catch (URISyntaxException | IllegalArgumentException e) {
						// new File(URI) rejects URIs that aren't plain file ones.
						throw new IOException("Incorrect zip location in " + getURL(), e);
					}
					ZipEntry entry = zipFile.getEntry(spec.substring(split + 2));
					if (entry == null) {
						zipFile.close();
						throw new IOException("Entry not found: " + getURL());
					}
					// The zip stays open while the stream is read and is closed with it.
					return new FilterInputStream(zipFile.getInputStream(entry)) {
						@Override
						public void close() throws IOException {
							super.close();
							zipFile.close();
						}
					};
				}
			};
		}
	}
}
