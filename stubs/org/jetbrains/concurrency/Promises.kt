// Stand-in for the IDE's promise helpers: logs an error unless it only carries a message for the user.
package org.jetbrains.concurrency

import com.intellij.openapi.diagnostic.Logger

object Promises {
  /** Logs [error] and returns true, unless it is a plain message without a cause. */
  @JvmStatic
  fun errorIfNotMessage(logger: Logger, error: Throwable): Boolean {
    if (error is MessageError) return false
    logger.error(error)
    return true
  }
}

class MessageError(message: String) : RuntimeException(message)

fun Logger.errorIfNotMessage(e: Throwable): Boolean = Promises.errorIfNotMessage(this, e)
