package com.intellij.station.comms.common

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import java.net.UnixDomainSocketAddress

/**
 * The application side of the launcher app's connection: where its socket is bound and which handler serves each endpoint.
 */
interface ServicesServerHostApplication {
  fun getKnownEndpoints(): List<String>

  /**
   * Null when no handler serves [endpoint]; the server then answers with an ERROR line.
   */
  fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>?

  fun getBindAddress(): UnixDomainSocketAddress
}
