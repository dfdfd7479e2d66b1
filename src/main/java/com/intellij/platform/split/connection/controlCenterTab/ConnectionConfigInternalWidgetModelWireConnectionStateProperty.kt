/*
 * Each invoke stores a connection state's string form in the wrapped property.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.state.ConnectionState
import com.jetbrains.rd.util.reactive.Property

internal class ConnectionConfigInternalWidgetModelWireConnectionStateProperty(
  private val property: Property<String>,
) {

  operator fun invoke(state: ConnectionState) {
    // Each call overwrites the previous value with whatever ConnectionState.toString() returns.
    property.set(state.toString())
  }
}
