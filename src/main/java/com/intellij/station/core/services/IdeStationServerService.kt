package com.intellij.station.core.services

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.core.IdeServicesHostApplication
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.net.StandardProtocolFamily
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

private val LOG = logger<IdeStationServerService>()

/** What the connected launcher app offers: its endpoints. */
data class StationConnectionState(val knownEndpoints: List<String>)

/** The launcher app as this IDE knows it: connected or not (null). */
class StationDiscoveryService {
  val connectionState: StateFlow<StationConnectionState?> = MutableStateFlow(null)
}

/**
 * The IDE's end of the launcher app's socket: serves the requests that come in on the host application's Unix socket,
 * one per connection: a line with the endpoint, a line with the request as JSON; the answer is the response as JSON,
 * or a line starting with `ERROR` when no handler serves the endpoint or the request fails.
 */
@Service(Service.Level.APP)
class IdeStationServerService : Disposable {
  val discoveryService: StationDiscoveryService = StationDiscoveryService()

  private var server: ServerSocketChannel? = null

  var socketPath: Path? = null
    private set

  @Synchronized
  fun start(host: ServicesServerHostApplication = IdeServicesHostApplication.getInstance()) {
    if (server != null) return
    val address = host.getBindAddress()
    Files.deleteIfExists(address.path)
    val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
    server = channel
    socketPath = address.path
    address.path.toFile().deleteOnExit()
    Thread({ acceptLoop(channel, host) }, "Station socket").apply { isDaemon = true }.start()
    LOG.info("Station socket at ${address.path}")
  }

  private fun acceptLoop(channel: ServerSocketChannel, host: ServicesServerHostApplication) {
    while (channel.isOpen) {
      val connection = try { channel.accept() } catch (e: java.io.IOException) { return }
      Thread({ connection.use { serve(it, host) } }, "Station request").apply { isDaemon = true }.start()
    }
  }

  private fun serve(connection: SocketChannel, host: ServicesServerHostApplication) {
    val reader = Channels.newReader(connection, Charsets.UTF_8).buffered()
    val writer = Channels.newWriter(connection, Charsets.UTF_8).buffered()
    val endpoint = reader.readLine() ?: return
    val body = reader.readLine().orEmpty()
    val answer = try {
      val handler = host.getServiceForEndpoint(endpoint)
      if (handler == null) "ERROR unknown endpoint $endpoint" else handle(handler, body)
    }
    catch (e: Exception) {
      LOG.warn("Station request to $endpoint failed", e)
      "ERROR $e"
    }
    writer.write(answer)
    writer.newLine()
    writer.flush()
  }

  private fun <REQUEST, RESPONSE> handle(handler: StationServiceRequestHandler<REQUEST, RESPONSE>, body: String): String {
    val request = Json.decodeFromString(handler.metaInfo.requestSerializer, body)
    val response = runBlocking { handler.handleRequest(request) }
    return Json.encodeToString(handler.metaInfo.responseSerializer, response)
  }

  override fun dispose() {
    server?.close()
    socketPath?.let { Files.deleteIfExists(it) }
  }

  companion object {
    fun getInstance(): IdeStationServerService = service()
  }
}

/** Opens the station's socket once the IDE has a project open. */
internal class StationServerStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    IdeStationServerService.getInstance().start()
  }
}
