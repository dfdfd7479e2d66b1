// Stand-in for the IDE's persistent state contract (Java, so Kotlin callers may read `state` as a property).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  default void noStateLoaded() {}

  default void initializeComponent() {}
}
