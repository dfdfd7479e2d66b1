package com.intellij.jupyter.py.connections.configurable.ui.test.status

/** The result of the Test Connection button of a configured server. */
sealed class TestConnectionStatus {
  abstract val text: String
}

class TestConnectionSuccessful : TestConnectionStatus() {
  override val text: String get() = "Connection successful"
}

class TestConnectionError(val error: Throwable) : TestConnectionStatus() {
  /**
   * An error without a message is shown by its class's simple name.
   */
  override val text: String get() = "Connection failed: ${error.message ?: error.javaClass.simpleName}"
}
