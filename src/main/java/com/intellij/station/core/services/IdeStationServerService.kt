package com.intellij.station.core.services

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.core.IdeServicesHostApplication
import com.intellij.station.core.impl.StationDiscoveryLoop
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.net.StandardProtocolFamily
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private val LOG = logger<IdeStationServerService>()

/** What the connected launcher app offers: its endpoints. */
@Serializable
data class StationConnectionState(val knownEndpoints: List<String>)

/** The launcher app as this IDE knows it: connected or not (null), kept by the connection loop that [start] runs. */
class StationDiscoveryService {
  // Null until the first announcement and again after the connection ends.
  private val state = MutableStateFlow<StationConnectionState?>(null)
  // Completed once and never reset, so later waits return at once.
  private val firstAttempt = CompletableDeferred<Unit>()

  val connectionState: StateFlow<StationConnectionState?> = state

  fun start(scope: CoroutineScope) {
    // The loop runs in the service's scope and stops when dispose cancels it.
    scope.launch { StationDiscoveryLoop(state, firstAttempt).connectWithRetries(StationServicesClient()) }
  }

  /** Returns once the loop's first connection has brought the launcher app's endpoints, or has failed. */
  suspend fun awaitFirstAttempt() {
    firstAttempt.await()
  }
}

/**
 * The IDE's end of the launcher app's socket: serves the requests that come in on the host application's Unix socket,
 * one per connection: a line with the endpoint, a line with the request as JSON; the answer is the response as JSON,
 * or a line starting with `ERROR` when no handler serves the endpoint or the request fails.
 */
@Service(Service.Level.APP)
class IdeStationServerService : Disposable {
  /**
   * One discovery service for the application, started with the socket in [start].
   */
  val discoveryService: StationDiscoveryService = StationDiscoveryService()

  /** The launcher app's connection lives as long as the application. */
  private val scope = CoroutineScope(SupervisorJob())

  /**
   * Non-null once started; start checks it so that the socket is bound only once.
   */
  private var server: ServerSocketChannel? = null

  var socketPath: Path? = null
    private set

  /**
   * Synchronized so that two projects opening together cannot bind the socket twice.
   */
  @Synchronized
  fun start(host: ServicesServerHostApplication = IdeServicesHostApplication.getInstance()) {
    if (server != null) return
    val address = host.getBindAddress()
    // A socket file left from an earlier run would make bind fail with the address in use.
    Files.deleteIfExists(address.path)
    val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
    server = channel
    socketPath = address.path
    // Also removed when the JVM exits, in case dispose never runs.
    address.path.toFile().deleteOnExit()
    // A daemon thread, so it never keeps the JVM alive.
    Thread({ acceptLoop(channel, host) }, "Station socket").apply { isDaemon = true }.start()
    LOG.info("Station socket at ${address.path}")
    // Behind the early return, so discovery starts only once, along with the socket.
    discoveryService.start(scope)
  }

  private fun acceptLoop(channel: ServerSocketChannel, host: ServicesServerHostApplication) {
    while (channel.isOpen) {
      // Closing the channel in dispose makes accept throw, and that ends the loop.
      val connection = try { channel.accept() } catch (e: java.io.IOException) { return }
      // One thread per connection, so a slow handler never holds up accept; use closes the
      // connection after the answer.
      Thread({ connection.use { serve(it, host) } }, "Station request").apply { isDaemon = true }.start()
    }
  }

  private fun serve(connection: SocketChannel, host: ServicesServerHostApplication) {
    val reader = Channels.newReader(connection, Charsets.UTF_8).buffered()
    val writer = Channels.newWriter(connection, Charsets.UTF_8).buffered()
    // A connection that closes before sending any line gets no answer.
    val endpoint = reader.readLine() ?: return
    // A missing body line is taken as empty text and is passed to the handler's decoder as such.
    val body = reader.readLine().orEmpty()
    val answer = try {
      val handler = host.getServiceForEndpoint(endpoint)
      if (handler == null) "ERROR unknown endpoint $endpoint" else handle(handler, body)
    }
    catch (e: Exception) {
      // Any failure, including a request that does not decode, is logged and sent back as an ERROR
      // line.
      LOG.warn("Station request to $endpoint failed", e)
      "ERROR $e"
    }
    // One line for each answer. The flush is needed because the writer is buffered and the
    // connection closes right after.
    writer.write(answer)
    writer.newLine()
    writer.flush()
  }

  private fun <REQUEST, RESPONSE> handle(handler: StationServiceRequestHandler<REQUEST, RESPONSE>, body: String): String {
    val request = Json.decodeFromString(handler.metaInfo.requestSerializer, body)
    // Blocks this request's own thread, not the accept loop.
    val response = runBlocking { handler.handleRequest(request) }
    return Json.encodeToString(handler.metaInfo.responseSerializer, response)
  }

  override fun dispose() {
    // Discovery stops first, then the socket closes and the accept loop ends on the closed
    // channel.
    scope.cancel()
    server?.close()
    // The socket file is removed so that it is not left on disk after the service is disposed.
    socketPath?.let { Files.deleteIfExists(it) }
  }

  companion object {
    fun getInstance(): IdeStationServerService = service()
  }
}

/** Opens the station's socket once the IDE has a project open, and waits until the launcher app is found or known absent. */
internal class StationServerStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val service = IdeStationServerService.getInstance()
    // For every project after the first, start returns at once because the socket is already open.
    service.start()
    // The activity does not finish until the app's endpoints are known, or the app is known to be
    // absent.
    service.discoveryService.awaitFirstAttempt()
  }
}
