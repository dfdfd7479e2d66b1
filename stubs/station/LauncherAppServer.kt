// Stand-in for the desktop launcher app's services: a loopback websocket server that announces its endpoints and prints each project popup request.
package station

import com.intellij.station.comms.common.services.ProjectPopupService
import com.intellij.station.comms.common.utils.StationConstants
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

/** The endpoints it serves: the one that announces the others, and the project popup. */
private val endpoints = listOf("discovery", ProjectPopupService.endpoint)

class LauncherAppServer(port: Int) : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
  private fun endpointOf(conn: WebSocket) = conn.resourceDescriptor.removePrefix("/")

  /** A websocket to an endpoint it does not serve is refused (HTTP 404). */
  override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
    if (request.resourceDescriptor.removePrefix("/") !in endpoints) throw InvalidDataException(CloseFrame.REFUSE, "no endpoint ${request.resourceDescriptor}")
    return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
  }

  override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
    if (endpointOf(conn) == "discovery") {
      conn.send("""{"knownEndpoints":[${endpoints.drop(1).joinToString { "\"$it\"" }}]}""")
      println("IDE connected; announced ${endpoints.drop(1)}")
    }
  }

  override fun onMessage(conn: WebSocket, message: String) {
    if (endpointOf(conn) == ProjectPopupService.endpoint) {
      println("Project popup requested: $message")
      conn.send("{}")
    }
  }

  override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
    if (endpointOf(conn) == "discovery") println("IDE disconnected")
  }

  override fun onError(conn: WebSocket?, ex: Exception) {
    System.err.println("Launcher app stand-in: $ex")
  }

  /** Tells the IDEs of this machine where it listens: its port in the port file, removed when it stops. */
  override fun onStart() {
    val portFile = StationConstants.appPortFile
    Files.writeString(portFile, port.toString())
    portFile.toFile().deleteOnExit()
    println("Launcher app stand-in on port $port (port file $portFile)")
  }
}

/** Arguments: [PORT] (default 8737); the port file goes to `-Dstation.ide.base.dir`, default the temporary folder. */
fun main(args: Array<String>) {
  LauncherAppServer(args.firstOrNull()?.toInt() ?: 8737).apply { isReuseAddr = true }.run()
}
