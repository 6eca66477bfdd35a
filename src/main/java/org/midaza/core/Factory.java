package org.midaza.core;

import java.lang.reflect.InvocationTargetException;

import org.midaza.Log;

/**
 * Creates instances of classes named by the launcher's options and properties.
 */
public class Factory {

	/**
	 * Loads className through the class loader and calls its constructor for argTypes; the instance
	 * must be of the given type. Any failure is logged as an error.
	 */
	public static Object newInstance(ClassLoader classLoader, String className, Object args[],
			Class argTypes[], Class<?> type, Log log) {
		Class<?> instanceClass = null;
		try {
			// true runs static initialisers; a LinkageError is reported like a missing class.
			instanceClass = Class.forName(className, true, classLoader);
		}
		catch (ClassNotFoundException | LinkageError e) {
			log.errorEx("Class " + className + " not found", e);
		}
		// Checked before construction, so a constructor of the wrong type never runs.
		if (!type.isAssignableFrom(instanceClass))
			log.error("Type " + className + " is not a " + type.getName());
		try {
			return instanceClass.getConstructor(argTypes).newInstance(args);
		}
		catch (InvocationTargetException e) {
			// The constructor's own exception is reported, not the reflection wrapper.
			log.errorEx("Error creating instance of " + className, e.getCause());
		}
		catch (ReflectiveOperationException e) {
			log.errorEx("Unable to create instance of " + className, e);
		}
		return null;
	}
}
