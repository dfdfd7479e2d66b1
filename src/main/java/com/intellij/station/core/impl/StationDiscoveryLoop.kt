package com.intellij.station.core.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.core.services.StationConnectionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.serializer

/**
 * Named after the base loop class and shared within this module.
 */
internal val logger: Logger = com.intellij.openapi.diagnostic.logger<StationSocketConnectionLoop<*, *>>()

/** The launcher app's endpoint on which it announces the endpoints it offers, when connected and whenever they change. */
private val discoveryMetaInfo = ServiceMetaInfo("discovery", Unit.serializer(), StationConnectionState.serializer())

/**
 * Keeps [state] as the connected launcher app announces its endpoints, and clears it when the connection ends;
 * [firstAttempt] completes once the first connection has brought an announcement or ended.
 */
internal class StationDiscoveryLoop(
  private val state: MutableStateFlow<StationConnectionState?>,
  private val firstAttempt: CompletableDeferred<Unit>,
) : StationSocketConnectionLoop<Unit, StationConnectionState>("Station discovery", discoveryMetaInfo) {
  override suspend fun CoroutineScope.handleConnection(ws: TypedWebsocketClient<StationConnectionState, Unit>) {
    // Each announcement replaces the whole state; the loop ends when the app closes the socket.
    for (announced in ws.incoming) {
      state.value = announced
      // complete takes effect only the first time, so later announcements leave [firstAttempt] as
      // it is.
      firstAttempt.complete(Unit)
    }
  }

  override suspend fun finishConnection() {
    // Null marks the app as gone, so the popup action stops sending requests. Completing here also
    // releases awaitFirstAttempt when the first connection ends without any announcement.
    state.value = null
    firstAttempt.complete(Unit)
  }
}
