// Stand-in for the IDE's settings error.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) { super(message); }

  /**
   * The title is dropped here; the IDE keeps it for the error dialog.
   */
  public ConfigurationException(String message, String title) { super(message); }
}
