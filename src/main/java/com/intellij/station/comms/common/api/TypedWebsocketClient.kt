package com.intellij.station.comms.common.api

import com.intellij.station.comms.common.StationHttpException
import java.io.Closeable
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ServerHandshake

/**
 * A websocket to one endpoint of the launcher app, one JSON message a frame: the messages of [IN] that come in arrive on
 * [incoming], which ends when the app closes the connection normally and fails with the cause when the connection breaks.
 */
class TypedWebsocketClient<IN, OUT>(
  uri: URI,
  private val inSerializer: KSerializer<IN>,
  private val outSerializer: KSerializer<OUT>,
) : Closeable {
  /**
   * Unbounded, so trySend in onMessage never fails for lack of room and the socket's thread never
   * waits on a slow reader.
   */
  private val messages = Channel<IN>(Channel.UNLIMITED)
  val incoming: ReceiveChannel<IN> get() = messages

  /**
   * Volatile because these are written on the socket's thread and read in connect and onClose.
   */
  @Volatile private var failure: Exception? = null
  @Volatile private var closeReason: String? = null

  private val socket = object : WebSocketClient(uri) {
    override fun onOpen(handshake: ServerHandshake) {}

    override fun onMessage(message: String) {
      // A message that does not decode throws here, on the socket's thread, and never reaches
      // [incoming].
      messages.trySend(Json.decodeFromString(inSerializer, message))
    }

    override fun onError(e: Exception) {
      failure = e
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
      closeReason = reason
      // A failure recorded by onError is the cause when there is one. Otherwise a normal close
      // (1000) ends [incoming] cleanly and any other code fails it.
      messages.close(failure ?: if (code == CloseFrame.NORMAL) null else IOException("Connection closed with code $code ${reason.orEmpty()}"))
    }
  }

  /** Opens the connection; throws why it could not, a [StationHttpException] when the app refused the handshake. */
  fun connect() {
    // connectBlocking waits for the handshake; false means it failed, and the recorded error or
    // close reason tells why.
    if (!socket.connectBlocking()) throw failure ?: StationHttpException(closeReason ?: "Connection to ${socket.uri} refused")
  }

  fun send(message: OUT) {
    socket.send(Json.encodeToString(outSerializer, message))
  }

  override fun close() {
    // Does not wait for the closing handshake; [incoming] ends when onClose runs.
    socket.close()
  }
}
