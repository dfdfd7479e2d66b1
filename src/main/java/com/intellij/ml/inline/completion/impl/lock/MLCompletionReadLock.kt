/*
 * Runs an action under a read lock, first checking inside that same lock that the editor's
 * completion session is still valid. With no session, the action just runs in a read action. With
 * a session, the validity check and the action share one read action. The outcome comes back as a
 * RunResult, so an invalid session turns into a CancellationException only after the lock is left.
 * A shared counter numbers each call so its trace lines can be matched.
 */
package com.intellij.ml.inline.completion.impl.lock

import com.intellij.ml.inline.completion.impl.session.MLCompletionSession
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

/**
 * Method [withLock] acquires a read lock and invokes [action] if ML Completion session is valid (according to [MLCompletionSession.isValid]).
 * If the session is invalid at the moment, [CancellationException] will be thrown.
 */
internal object MLCompletionReadLock {

  private val LOG = Logger.getInstance(MLCompletionReadLock::class.java)
  /**
   * Shared by every call on every thread; its only use is tagging trace messages.
   */
  private val usageCount = AtomicLong(0)

  suspend fun <T> withLock(editor: Editor, action: () -> T): T {
    val currentUsageCount = usageCount.incrementAndGet()

    val session = MLCompletionSession.getOrNull(editor)
    if (session == null) {
      LOG.trace { "ML Completion [$currentUsageCount]: no session is found to verify validity." }
      return readAction(action)
    }

    LOG.trace { "ML Completion [$currentUsageCount]: session is found to verify validity." }

    // The check and the action run in one read action, so both see the same lock-held state.
    val result = readAction {
      if (session.isValid()) {
        LOG.trace { "ML Completion [$currentUsageCount]: session is valid, performing action." }
        RunResult.Success(action())
      } else {
        LOG.trace { "ML Completion [$currentUsageCount]: session is invalid, skipping action." }
        RunResult.Invalid
      }
    }
    return when (result) {
      is RunResult.Success -> result.result
      RunResult.Invalid -> {
        LOG.trace { "ML Completion [$currentUsageCount]: session is invalid, cancelling action." }
        // Thrown outside the read action, so the cancellation happens after the lock is released.
        throw CancellationException()
      }
    }
  }

  /**
   * Carries either the action's value or an invalid marker out of the read action; Invalid is
   * typed with Nothing so it fits any T.
   */
  private sealed interface RunResult<out T> {
    data class Success<out T>(val result: T) : RunResult<T>

    data object Invalid : RunResult<Nothing>
  }
}
