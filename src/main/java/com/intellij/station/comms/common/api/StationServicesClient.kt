package com.intellij.station.comms.common.api

import com.intellij.station.comms.common.utils.StationConstants
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * The client of the launcher app's services on this machine: a websocket to each endpoint, at the port that the app writes
 * in its port file while it runs.
 */
class StationServicesClient(private val portFile: Path = StationConstants.appPortFile) {
  /** Connects to the endpoint of [metaInfo]; a [java.nio.file.NoSuchFileException] tells that the app is not running. */
  fun <REQUEST, RESPONSE> websocket(metaInfo: ServiceMetaInfo<REQUEST, RESPONSE>): TypedWebsocketClient<RESPONSE, REQUEST> {
    // The file is read on every call, so a restarted app's new port is picked up. A missing file
    // throws NoSuchFileException, and text that is not a number throws NumberFormatException.
    val port = Files.readString(portFile).trim().toInt()
    // Loopback only; the endpoint becomes the path, e.g. "project.popup" gives "/project.popup".
    val uri = URI("ws", null, InetAddress.getLoopbackAddress().hostAddress, port, "/${metaInfo.endpoint}", null, null)
    return TypedWebsocketClient(uri, metaInfo.responseSerializer, metaInfo.requestSerializer).apply { connect() }
  }

  /** Sends one request to the endpoint of [metaInfo] and returns its response. */
  suspend fun <REQUEST, RESPONSE> request(metaInfo: ServiceMetaInfo<REQUEST, RESPONSE>, request: REQUEST): RESPONSE =
    websocket(metaInfo).use { ws ->
      ws.send(request)
      // Only the first message is awaited. If the connection ends before it, receive throws the
      // close cause, or ClosedReceiveChannelException on a normal close; use closes the socket
      // either way.
      ws.incoming.receive()
    }
}
