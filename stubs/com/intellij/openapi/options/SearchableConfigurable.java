// Stand-in for the IDE's settings pages that have an id.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
  String getId();
}
