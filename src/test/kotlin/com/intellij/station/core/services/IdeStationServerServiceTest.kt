/*
 * Tests the station server that the IDE exposes on a Unix domain socket. The ask helper speaks its
 * line protocol: the endpoint name on one line, a JSON body on the next, and one response line
 * read back. One test checks the socket the IDE opens at project start, where no endpoints are
 * known. The other starts a separate server over a host application with a single length handler
 * and checks the answers to good and bad input.
 */
package com.intellij.station.core.services

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.core.IdeServicesHostApplication
import host.openProject
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IdeStationServerServiceTest {
  /**
   * Opens a new connection for each request, and use closes it once the first response line has
   * been read.
   */
  private fun ask(address: UnixDomainSocketAddress, endpoint: String, body: String): String =
    SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
      channel.connect(address)
      // flush pushes both lines out before the read below blocks waiting for the answer.
      Channels.newWriter(channel, Charsets.UTF_8).apply { write("$endpoint\n$body\n"); flush() }
      Channels.newReader(channel, Charsets.UTF_8).buffered().readLine()
    }

  @Test
  fun `the IDE opens the station socket at start and answers an endpoint no handler serves`() {
    runBlocking { openProject(Files.createTempDirectory("station").toFile()) }
    val address = IdeServicesHostApplication.getInstance().getBindAddress()
    // The socket file exists once the project has opened.
    assertTrue(Files.exists(address.path))
    assertEquals(emptyList<String>(), IdeServicesHostApplication.getInstance().getKnownEndpoints())
    // With no endpoints known, any endpoint (here projects) gets an ERROR line that names it.
    assertEquals("ERROR unknown endpoint projects", ask(address, "projects", "\"x\""))
  }

  @Test
  fun `a request goes to its endpoint's handler and its response comes back as JSON`() {
    val echo = object : StationServiceRequestHandler<String, Int> {
      override val metaInfo = ServiceMetaInfo("length", String.serializer(), Int.serializer())
      // Answers with the length of the decoded string, so the body "hello" gives 5.
      override suspend fun handleRequest(request: String): Int = request.length
    }
    val address = UnixDomainSocketAddress.of(Files.createTempDirectory("sock").resolve("test.sock"))
    val server = IdeStationServerService()
    server.start(object : ServicesServerHostApplication {
      override fun getKnownEndpoints() = listOf("length")
      // Any other endpoint gets no handler.
      override fun getServiceForEndpoint(endpoint: String) = echo.takeIf { endpoint == "length" }
      override fun getBindAddress() = address
    })
    try {
      assertEquals("5", ask(address, "length", "\"hello\""))
      // A body that is not valid JSON gets an ERROR line instead of a value.
      assertTrue(ask(address, "length", "not json").startsWith("ERROR"))
    }
    finally {
      // dispose runs even when an assertion fails, so the server is always shut down.
      server.dispose()
    }
  }
}
