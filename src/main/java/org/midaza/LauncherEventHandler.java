package org.midaza;

import java.util.ArrayList;

/**
 * Sees the launcher's options and help text; named by .launcherEventHandler.
 */
public interface LauncherEventHandler {

  /**
   * Called before the first option is filtered.
   */
  public void init(Log log);
  /**
   * Called for each option before it is processed; it may remove or change options[index].
   */
  public void filterOption(ArrayList<String> options, int index);
  /**
   * Called once after the last option; options added here are processed too.
   */
  public void endOptions(ArrayList<String> options);
  /**
   * Returns the help text to show, which may be the given array changed.
   */
  public String[] filterHelpText(String[] helpText);
}
