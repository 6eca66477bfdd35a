package org.midaza.lib;

/**
 * The console that ConsoleService hands out; setConsole passes the console on to a replacement.
 */
public interface Console {

	public void init(ConsoleService service);
	/**
	 * An implementation may refuse; DebugConsole does once its reader thread runs.
	 */
	public void setConsole(Console console);
	public boolean isInteractive();
	public void dispose();
	public String getDeviceName();
}
