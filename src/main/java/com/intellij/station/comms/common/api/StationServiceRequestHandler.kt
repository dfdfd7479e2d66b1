package com.intellij.station.comms.common.api

import kotlinx.serialization.KSerializer

/** An endpoint of the station's socket with the forms of its requests and responses. */
class ServiceMetaInfo<REQUEST, RESPONSE>(
  val endpoint: String,
  val requestSerializer: KSerializer<REQUEST>,
  val responseSerializer: KSerializer<RESPONSE>,
)

/**
 * Serves one endpoint of the station's socket: a request in, its response out.
 */
interface StationServiceRequestHandler<REQUEST, RESPONSE> {
  /**
   * The server decodes requests and encodes responses with the serializers given here.
   */
  val metaInfo: ServiceMetaInfo<REQUEST, RESPONSE>

  /**
   * Runs to completion on the thread serving the connection; anything it throws becomes an ERROR
   * answer.
   */
  suspend fun handleRequest(request: REQUEST): RESPONSE
}
