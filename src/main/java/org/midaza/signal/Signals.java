/*
 * Replaces the JVM's SIGHUP handler with one that only logs a warning, and can later put the
 * previous handler back. Both methods share the static signal and saved-handler fields, so
 * resetHup is accepted only after a successful ignoreHup.
 */
package org.midaza.signal;

import org.midaza.Log;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Utility class for Signals.
 *
 */
public class Signals
{
    private static Signal hupSignal;
    private static SignalHandler oldHandler;

    /**
     * Ignore SIGHUP if possible.
     *
     * @param log logging destination
     */
    public static void ignoreHup(Log log)
    {
        // Both fields null means no replacement is active, so a repeated call cannot overwrite the
        // saved original handler.
        if (hupSignal == null && oldHandler == null)
        {
            try
            {
                hupSignal = new Signal("HUP");
                oldHandler = Signal.handle(hupSignal, new SignalHandler()
                {
                    @Override
                    public void handle(Signal sig)
                    {
                        log.warning("received signal" + sig);
                    }
                });
                log.verbose("SIGHUP will be ignored");
            }
            catch (RuntimeException e)
            {
                // Clearing the signal makes resetHup reject the call, as there is nothing to
                // restore.
                hupSignal = null;
                log.error(e.getMessage());
            }
        }
        else
        {
            log.error("Invalid call to Signals.ignoreHup");
        }
    }

    /**
     * Reset the signal processing of SIGHUP.
     *
     * @param log logging destination
     */
    public static void resetHup(Log log)
    {
        if (hupSignal != null && oldHandler != null)
        {
            try
            {
                Signal.handle(hupSignal, oldHandler);
            }
            catch (RuntimeException e)
            {
                log.error(e.getMessage());
            }
            // The fields are cleared even if restoring failed, so ignoreHup can run again.
            hupSignal = null;
            oldHandler = null;
            log.verbose("SIGHUP will be processed");
        }
        else
        {
            log.error("Invalid call to Signals.resetHup");
        }
    }
}
