package com.intellij.station.core.impl

import com.intellij.openapi.diagnostic.debug
import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.utils.StationConstants
import java.net.ConnectException
import java.net.SocketException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal abstract class StationSocketConnectionLoop<REQUEST, RESPONSE>(
  private val name: String,
  private val metaInfo: ServiceMetaInfo<REQUEST, RESPONSE>
) {

  private var lastExceptionType: Class<*>? = null

  protected open val reconnectionDelayMs: Long = 5 * 1000

  /**
   * Initiate the loop for long-running websocket connection that never dies.
   * Errors during connection are expected behavior, and are handled by @handleError
   * Most notable problem here is IO error (like in connection restart), in that case we try to reconnect
   */
  suspend fun connectWithRetries(client: StationServicesClient) = withContext(Dispatchers.IO) {
    @Suppress("NAME_SHADOWING")
    while (true) {
      ensureActive()
      try {
        logger.debug { "Performing $name connection to Toolbox" }
        beforeConnection()
        try {
          client.websocket(metaInfo).use { ws ->
            coroutineScope {
              handleConnection(ws)
            }
          }
        }
        finally {
          // Runs even when the connection fails or is cancelled, so each beforeConnection call is
          // paired with a finishConnection call.
          finishConnection()
        }
        logger.info("$name connection disconnected normally")
      }
      catch (t: Throwable) {
        handleError(t)
      }
      // Pause between attempts, after both normal disconnects and errors, so a refused connection
      // is not retried in a tight loop.
      delay(reconnectionDelayMs)
    }
  }

  /**
   * Abstract method handling connection.
   * In case the connection dies - the method should throw an exception.
   * Will be restarted, unless CancellationException is thrown
   */
  protected abstract suspend fun CoroutineScope.handleConnection(
    ws: TypedWebsocketClient<RESPONSE, REQUEST>,
  )


  protected open suspend fun beforeConnection() {}
  protected open suspend fun finishConnection() {}

  protected open suspend fun handleError(t: Throwable) {
    // Cancellation must be rethrown so the endless loop ends when the coroutine is cancelled;
    // swallowing it would keep reconnecting forever.
    if (t is CancellationException) {
      logger.debug { "$name connection cancelled" }
      throw t
    }
    // Only the first failure of a given exception class is logged; repeated failures of the same
    // class are silent until a different class occurs, so a restart loop does not flood the log
    // every few seconds.
    if (t::class.java != lastExceptionType) {
      // do not log stacktrace for certain expected errors
      if (shouldLogWithoutStack(t)) {
        logger.warn("$name connection failed with ${formatExceptionName(t)} (${t.message})")
      }
      else {
        logger.warn("$name connection failed with exception", t)
      }
      lastExceptionType = t::class.java
    }
  }

  private fun formatExceptionName(t: Throwable): String {
    // Nests cause names, e.g. a wrapper around ConnectException gives "Wrapper(ConnectException)".
    val cause = t.cause ?: return t::class.java.simpleName
    return t::class.java.simpleName + '(' + formatExceptionName(cause) + ')'
  }

  /**
   * Walks the cause chain, so a wrapped ConnectException still logs without a stack trace;
   * SocketException counts only on macOS.
   */
  private fun shouldLogWithoutStack(t: Throwable) : Boolean {
    return when {
      t is NoSuchFileException ||
      t is StationHttpException ||
      t is ConnectException ||
      t is SocketException && StationConstants.isMac() -> true
      else -> {
        val cause = t.cause
        if (cause != null) {
          shouldLogWithoutStack(cause)
        }
        else false
      }
    }
  }
}
