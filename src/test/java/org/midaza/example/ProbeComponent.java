package org.midaza.example;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;

/**
 * A component for the tests: logs its life and the properties that show= names; fail=true makes
 * its start throw, and stop=<ms> stops the runtime that long after its start.
 */
public class ProbeComponent implements Component {

	private Log log;
	private Context context;

	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
		log.info("probe init " + context.getComponentName(this) + " in " + context.getName());
	}

	public void start() {
		String show = context.getProperty("show", this);
		if (show != null) {
			for (String key : show.split(","))
				log.info("probe property " + key + "=" + context.getProperty(key, this));
		}
		// fail=true throws after the show= properties are logged, so "probe start" is never logged
		// for it.
		if ("true".equals(context.getProperty("fail", this)))
			throw new IllegalStateException("probe failure");
		String stop = context.getProperty("stop", this);
		if (stop != null) {
			final RuntimeActions runtime = context.getService("org.midaza.lib.RuntimeService",
					RuntimeActions.class);
			final long started = System.currentTimeMillis();
			// stop= is a delay in ms, and a non-numeric value throws out of start(); the logged
			// elapsed time shows the real delay.
			runtime.runAction(() -> {
				log.info("probe stopping after " + (System.currentTimeMillis() - started) + " ms");
				runtime.stopRuntime();
			}, Long.parseLong(stop));
		}
		log.info("probe start " + context.getComponentName(this));
	}

	public void stop() {
		log.info("probe stop " + context.getComponentName(this));
	}
}
