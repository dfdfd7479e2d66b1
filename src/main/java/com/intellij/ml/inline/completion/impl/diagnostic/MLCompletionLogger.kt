/*
 * Wraps a platform Logger so each log line is prefixed with its feature type, and mirrors most
 * logged texts to diagnostic listeners as timestamped text events. The level methods write to the
 * log first, then call sendTextMessage, which does nothing when no listener is registered. The
 * timing helpers run a block, log its whole milliseconds through debug and return the block's
 * result.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.openapi.diagnostic.Logger

import kotlin.time.Duration
import kotlin.time.measureTimedValue

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.concurrency.Promises

class MLCompletionLogger @ApiStatus.Internal constructor(
  private val log: Logger,
  private val featureType: FeatureType,
) {
  enum class FeatureType {
    Completion,
    NextEdit;
  }

  private fun formatMessage(text: String): String {
    // For NextEdit and "parse" the log line reads "[NextEdit] parse"; text events carry the text
    // without this prefix.
    return "[${featureType.name}] $text"
  }

  fun logActionTime(actionName: String, actionTimeMs: Long) {
    debug("'$actionName' took ${actionTimeMs}ms")
  }

  inline fun <T> logActionTime(actionName: String, action: () -> T): T {
    val (result, time) = measureTimedValue(action)
    // inWholeMilliseconds truncates, so a block taking 12.7 ms is logged as "'name' took 12ms".
    logActionTime(actionName, time.inWholeMilliseconds)
    return result
  }

  inline fun <T> logActionTimeAndReport(actionName: String,
                                        reportAction: (time: Duration) -> Unit,
                                        action: () -> T): T {
    val (result, time) = measureTimedValue(action)
    logActionTime(actionName, time.inWholeMilliseconds)
    // The report callback runs after logging and gets the full Duration, not the truncated
    // milliseconds.
    reportAction(time)
    return result
  }

  fun errorIfNotMessage(throwable: Throwable): Boolean {
    val errorLogged = Promises.errorIfNotMessage(log, throwable)
    // The text event is sent only when the Promises helper reports that it logged the throwable.
    if (errorLogged) sendTextMessage(throwable.toString())
    return errorLogged
  }

  fun error(throwable: Throwable) {
    log.error(formatMessage(""), throwable)
    sendTextMessage(throwable.toString())
  }

  fun error(text: String, throwable: Throwable) {
    log.error(formatMessage(text), throwable)
    sendTextMessage(text)
  }

  fun error(text: String) {
    log.error(formatMessage(text))
    sendTextMessage(text)
  }

  fun debug(lazyText: () -> String) {
    debug(lazyText())
  }

  fun debug(text: String) {
    // This guard affects only the log; the text event is sent whatever the debug level.
    if (log.isDebugEnabled) {
      log.debug(formatMessage(text))
    }
    sendTextMessage(text)
  }

  fun info(text: String) {
    log.info(formatMessage(text))
    sendTextMessage(text)
  }

  fun warn(text: String) {
    log.warn(formatMessage(text))
    sendTextMessage(text)
  }

  fun warn(text: String, throwable: Throwable) {
    log.warn(formatMessage(text), throwable)
    sendTextMessage(text)
  }

  fun trace(text: String) {
    log.trace(formatMessage(text))
    sendTextMessage(text)
  }

  fun trace(lazyText: () -> String) {
    // Unlike the lazy debug overload, the text is built and mirrored only when trace is enabled.
    if (log.isTraceEnabled) {
      trace(lazyText())
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Events Reporting
  ///////////////////////////////////////////////////////////////////////////

  private fun sendTextMessage(text: String) {
    // Returning early avoids creating the message and reading the clock when nobody listens.
    if (!dispatcher.hasListeners()) return
    val message = TextMessage(text, System.currentTimeMillis(), featureType)
    dispatcher.multicaster.onEvent(message)
  }
}
