package org.midaza;

import java.util.ArrayList;

/**
 * Adds command line options to the launcher; named by .launcherExt in launcherext.config or
 * module.properties.
 */
public interface LauncherExtension {

  public void init(Log log);
  /**
   * Returns the index of the next unread option when the option at index is taken, else -1.
   */
  public int processOption(ArrayList<String> options, int index);
  /**
   * Lines added to the launcher's help text.
   */
  public String[] getHelpText();
}
