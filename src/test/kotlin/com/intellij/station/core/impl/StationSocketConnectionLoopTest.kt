/*
 * Tests the station discovery loop against a local WebSocket server that acts as the launcher app.
 * The loop finds the app's port through a port file. The test first lets one attempt fail with no
 * file present. It then starts the server, writes its port to the file, and waits until the shared
 * state flow holds the announced endpoints. Closing the server's connections must bring the state
 * back to null. The loop runs in its own coroutine and is cancelled in finally, before the server
 * stops.
 */
package com.intellij.station.core.impl

import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.core.services.StationConnectionState
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class StationSocketConnectionLoopTest {
  /** A launcher app that announces the project popup to each connection. */
  private class Launcher : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
    /**
     * Completes with the bound port once the server is listening; binding to port 0 means the port
     * is known only then.
     */
    val started = CompletableDeferred<Int>()
    override fun onStart() { started.complete(port) }
    /**
     * Every new connection is sent this JSON at once, before the client asks for anything.
     */
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { conn.send("""{"knownEndpoints":["project.popup"]}""") }
    /**
     * Messages, closes and errors are ignored; the test watches only the loop's state.
     */
    override fun onMessage(conn: WebSocket, message: String) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}
  }

  @Test
  fun `the loop reconnects after a failed connection, keeps the announced endpoints and clears them when the app closes`() = runBlocking<Unit> {
    val portFile = Files.createTempDirectory("station").resolve("jb.station.port")
    val state = MutableStateFlow<StationConnectionState?>(null)
    // The loop completes this after its first try, so the test can check the state before starting
    // the launcher.
    val firstAttempt = CompletableDeferred<Unit>()
    val loop = launch { StationDiscoveryLoop(state, firstAttempt).connectWithRetries(StationServicesClient(portFile)) }
    val launcher = Launcher()
    try {
      // The app is not running yet: no port file, the first attempt fails.
      withTimeout(5_000) { firstAttempt.await() }
      assertNull(state.value)

      launcher.start()
      // The port file is written only after the server reports its port, so a later retry of the
      // loop finds a live port.
      Files.writeString(portFile, withTimeout(5_000) { launcher.started.await() }.toString())
      // The timeout is longer here because the loop must notice the new file on a later retry.
      assertEquals(listOf("project.popup"), withTimeout(15_000) { state.first { it != null } }!!.knownEndpoints)

      // Closing every connection from the server side must clear the state.
      launcher.connections.forEach { it.close() }
      withTimeout(5_000) { state.first { it == null } }
    }
    finally {
      // cancelAndJoin waits for the loop to end before the server stops.
      loop.cancelAndJoin()
      launcher.stop()
    }
  }
}
