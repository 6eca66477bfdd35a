package org.midaza.example;

import java.util.ArrayList;

import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.Log;

/**
 * A launcher extension for the tests that takes --probe <value>; as the event handler it logs each
 * option it sees and removes --dropme.
 */
public class ProbeExtension implements LauncherExtension, LauncherEventHandler {

	private Log log;

	public void init(Log log) {
		this.log = log;
	}

	/**
	 * Returns -1 for an option it does not own, otherwise the index past --probe and its value;
	 * --probe as the last option has no value to read.
	 */
	public int processOption(ArrayList<String> options, int index) {
		if (!"--probe".equals(options.get(index)))
			return -1;
		log.info("probe option " + options.get(index + 1));
		return index + 2;
	}

	public String[] getHelpText() {
		return new String[] { " --probe <value>               probe option" };
	}

	public void filterOption(ArrayList<String> options, int index) {
		log.info("probe filter " + options.get(index));
		// Removing shifts the later options down by one.
		if ("--dropme".equals(options.get(index)))
			options.remove(index);
	}

	public void endOptions(ArrayList<String> options) {
		log.info("probe end of options");
	}

	public String[] filterHelpText(String[] helpText) {
		// The caller's array is left unchanged; at least one help line is assumed.
		String filtered[] = helpText.clone();
		filtered[0] = filtered[0] + " (filtered)";
		return filtered;
	}
}
