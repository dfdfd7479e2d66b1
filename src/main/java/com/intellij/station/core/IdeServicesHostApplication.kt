/*
 * Serves station request handlers registered through an extension point and tells the server which
 * Unix socket to bind. getServiceForEndpoint looks up a handler in a concurrent cache and, on a
 * miss, finds the first extension that declares that endpoint. Removing an extension evicts its
 * cache entry, so a later lookup searches the extensions again. The socket file name includes the
 * current process id, so each IDE process gets its own socket.
 */
package com.intellij.station.core

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.core.services.ServiceImplementationBean

import java.net.UnixDomainSocketAddress
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope

@Suppress("RedundantNullableReturnType")
open class IdeServicesHostApplication(scope: CoroutineScope) : ServicesServerHostApplication {
  companion object {
    val EP_NAME = ExtensionPointName<ServiceImplementationBean<StationServiceRequestHandler<*, *>>>("com.intellij.station.core.handler")

    fun getInstance(): IdeServicesHostApplication = service()
  }

  /**
   * Random per-instance identifier, different on every start.
   */
  val ideId: String = UUID.randomUUID().toString()

  /**
   * The listener is registered against the given scope, so its lifetime is tied to that scope.
   */
  init {
    EP_NAME.addExtensionPointListener(scope, object : ExtensionPointListener<ServiceImplementationBean<StationServiceRequestHandler<*, *>>> {
      override fun extensionRemoved(
        extension: ServiceImplementationBean<StationServiceRequestHandler<*, *>>,
        pluginDescriptor: PluginDescriptor,
      ) {
        serviceCache.remove(extension.endpoint)
      }
    })
  }

  /**
   * Lists every registered endpoint, including ones not yet cached.
   */
  override fun getKnownEndpoints(): List<String> {
    return EP_NAME.extensionList.map { it.endpoint }
  }

  private val serviceCache = ConcurrentHashMap<String, StationServiceRequestHandler<*, *>?>()

  override fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>? {
    // ConcurrentHashMap.computeIfAbsent does not store a null result, so an endpoint with no
    // handler is searched again on every call.
    return serviceCache.computeIfAbsent(endpoint, ::getServiceForEndpointImpl)
  }

  internal fun getServiceForEndpointImpl(endpoint: String): StationServiceRequestHandler<*, *>? {
    val rawHandler = EP_NAME.findFirstSafe { it.endpoint == endpoint }?.instance
    if (rawHandler != null) {
      // Checks that the handler's own metaInfo agrees with the endpoint declared in its bean; this
      // runs only when JVM assertions are enabled.
      assert(rawHandler.metaInfo.endpoint == endpoint) { "Handled endpoint mismatch: declared $endpoint, actual ${rawHandler.metaInfo.endpoint}" }
    }
    return rawHandler
  }

  override fun getBindAddress(): UnixDomainSocketAddress {
    // Example: for pid 4242 the socket is jb.station.ij.4242.sock under
    // StationConstants.ideBaseDirectory.
    return UnixDomainSocketAddress.of(Path.of(StationConstants.ideBaseDirectory, "jb.station.ij.${ProcessHandle.current().pid()}.sock"))
  }
}
