/*
 * Streams ML completion diagnostic events into a console inside a tool-window panel as
 * timestamped, colour-tagged lines. The console view is registered with Disposer as a child of the
 * panel, so disposing the panel disposes the console too. The listener is attached only when
 * diagnostics are enabled at construction, and the panel is passed as its disposable. Each event
 * is turned into a text message on the diagnostics coroutine scope, and only the printing moves to
 * the EDT.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.logs

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.toTextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ui.DiagnosticsColor
import com.intellij.ml.inline.completion.impl.diagnostic.ui.DiagnosticsUpdateService
import com.intellij.ml.inline.completion.impl.diagnostic.ui.isMLCompletionDiagnosticsEnabled
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.util.text.DateFormatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MLCompletionFullLogsWindow(project: Project) : SimpleToolWindowPanel(false, true), Disposable {
  val consoleLog = ConsoleViewImpl(project, true).apply {
    Disposer.register(this@MLCompletionFullLogsWindow, this@apply)
  }

  init {
    setContent(consoleLog.component)
    // The flag is read once, in the constructor. Enabling diagnostics later does not attach a
    // listener to a window that already exists.
    if (isMLCompletionDiagnosticsEnabled()) {
      addMLCompletionEventsListener(object : MLCompletionEventListener {
        override fun onEvent(event: MLCompletionEvent) {
          DiagnosticsUpdateService.getInstance().diagnosticsScope.launch {
            // Events with no text message are dropped silently, and nothing is printed for them.
            val message = event.toTextMessage() ?: return@launch
            val time = DateFormatUtil.formatTimeWithSeconds(message.time)
            // Conversion and time formatting run off the EDT. The console is a Swing component, so
            // all prints switch to the EDT.
            withContext(Dispatchers.EDT) {
              // The four prints together produce one line such as "[<time> COMPLETION] <text>", or
              // "NEXT EDIT" in place of the tag; only the tag gets a feature-specific colour.
              consoleLog.print("[$time ", ConsoleViewContentType.LOG_DEBUG_OUTPUT)
              when (message.featureType) {
                MLCompletionLogger.FeatureType.Completion -> consoleLog.print(
                  "COMPLETION",
                  ConsoleViewContentType("COMPLETION", DiagnosticsColor.completionTextAttributes)
                )
                MLCompletionLogger.FeatureType.NextEdit -> consoleLog.print(
                  "NEXT EDIT",
                  ConsoleViewContentType("NEXT_EDIT", DiagnosticsColor.nextEditTextAttributes)
                )
              }
              consoleLog.print("] ", ConsoleViewContentType.LOG_DEBUG_OUTPUT)
              consoleLog.print("${message.text}\n", ConsoleViewContentType.NORMAL_OUTPUT)
            }
          }
        }
      }, this)
    }
  }

  /**
   * There is nothing of its own to release here, because the console is freed through its Disposer
   * registration.
   */
  override fun dispose() = Unit
}
