// Stand-in for the IDE's settings pages (Java, so Kotlin callers may read getters as properties).
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  default String getHelpTopic() { return null; }

  /** A page that scrolls by itself, not in the dialog's scroll pane. */
  interface NoScroll {}
}
