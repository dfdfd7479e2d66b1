/*
 * Tracks whether the IDE UI is frozen and reports whether a modal dialog is open.
 * PerformanceListener sets a shared flag when a freeze starts and clears it when the freeze
 * finishes, and the service's property reads that flag back. checkMainThreadStatus reads the
 * current modality, switching to the EDT with a five-second timeout when it is called from another
 * thread.
 */
package com.intellij.station.core

import com.intellij.diagnostic.IdePerformanceListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

import java.nio.file.Path

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Service
class IdeDiagnosticsService : Disposable {
  companion object {
    /**
     * Kept in the companion because PerformanceListener is a nested, not inner, class and so has
     * no service instance to write to.
     */
    private var isBackendUnresponsive: Boolean = false
      set(value) {
        field = value
      }

    fun getInstance(): IdeDiagnosticsService = service()
  }

  val isBackendUnresponsive: Boolean
    get() = Companion.isBackendUnresponsive

  class PerformanceListener : IdePerformanceListener {
    override fun uiFreezeStarted(reportDir: Path) {
      Companion.isBackendUnresponsive = true
    }

    /**
     * Cleared when a freeze ends, whatever its duration.
     */
    override fun uiFreezeFinished(durationMs: Long, reportDir: Path?) {
      Companion.isBackendUnresponsive = false
    }
  }

  /**
   * Example: called off the EDT while the EDT is blocked for more than 5 s, the timeout yields
   * null and the result is (false, true); if the EDT answers true, the result is (true, false).
   */
  suspend fun checkMainThreadStatus(): Pair<Boolean, Boolean> {
    val mainThreadResponse = when {
      ApplicationManager.getApplication().isDispatchThread -> {
        // shortcut if the status is requested on EDT
        isModalDialogOpenedImpl()
      }
      else -> {
        // Status is requested from a non-EDT thread, check it from EDT with a timeout
        withTimeoutOrNull(5.toDuration(DurationUnit.SECONDS)) {
          // ModalityState.any() lets this block run while a modal dialog is showing; without it
          // the block would wait for the dialog to close and be reported as a timeout.
          withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            isModalDialogOpenedImpl()
          }
        }
      }
    }
    // first: whether a modal dialog is open, second: whether the EDT timed out
    return Pair(mainThreadResponse ?: false, mainThreadResponse == null)
  }

  internal fun isModalDialogOpenedImpl(): Boolean {
    // Any modality other than non-modal counts as an open modal dialog.
    return ModalityState.current() != ModalityState.nonModal()
  }

  override fun dispose() {}
}
