/*
 * Opens a file in the client through the backend and times the steps with nested tracing spans,
 * suspending until code analysis first finishes on that file. Two message-bus listeners drive the
 * timing. A file-open event closes the client-open span and starts the analysis span. A matching
 * daemon-finished event closes that span and unlocks a mutex that doExecute waits on before ending
 * the root span and disconnecting.
 */
package com.intellij.cwm.guest.performanceTesting.commands

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil
import com.jetbrains.performancePlugin.PerformanceTestSpan
import com.jetbrains.performancePlugin.commands.OpenFileCommand
import com.jetbrains.performancePlugin.commands.PerformanceCommandCoroutineAdapter
import com.jetbrains.rd.platform.codeWithMe.editors.GuestNavigationService
import io.opentelemetry.api.trace.Span
import io.opentelemetry.context.Context
import kotlinx.coroutines.sync.Mutex

class OpenFileOnClientCommand(text: String, line: Int) : PerformanceCommandCoroutineAdapter(text, line) {
  companion object {
    const val NAME: String = "openFile"
  }

  override suspend fun doExecute(context: PlaybackContext) {
    val options = OpenFileCommand.getOptions(extractCommandArgument("%openFile"))
    // Falls back to the second space-separated token when no file option is parsed, e.g.
    // "%openFile src/Main.kt" yields "src/Main.kt".
    val filePath = options?.file ?: text.split(' ', limit = 4)[1]
    val testSpan = startSpan("openFile", null)
    val openFileOnClientSpan = startSpan("openFileOnClient", testSpan)
    val messageBusConnection = context.project.messageBus.connect()
    // Filled in by the file-open listener, so it stays empty if analysis finishes before any file
    // opens.
    val firstCodeAnalysisSpanRef = Ref<Span>()
    messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        openFileOnClientSpan.end()
        firstCodeAnalysisSpanRef.set(startSpan("firstCodeAnalysis", testSpan))
      }
    })

    // Created locked so that the lock call below suspends until the daemon listener unlocks it.
    val mutex = Mutex(locked = true)
    val normalizedFilePath = PathUtil.toSystemIndependentName(filePath)
    messageBusConnection.subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, object : DaemonCodeAnalyzer.DaemonListener {
      override fun daemonFinished(fileEditors: Collection<FileEditor>) {

        // Suffix matching lets a relative argument match the absolute editor path, e.g.
        // /home/p/src/Main.kt ends with src/Main.kt.
        if (
          fileEditors.any { fileEditor ->
            fileEditor.file
                    ?.path
                    ?.let { PathUtil.toSystemIndependentName(it) }
                    ?.endsWith(normalizedFilePath) == true
          }) {
          firstCodeAnalysisSpanRef.get()?.end()
          mutex.unlock()
        }
      }
    })

    // This span measures only the issuing of the asynchronous navigation request, not the open
    // itself.
    val openFileOnHostSpan = startSpan("requestOpenFileOnHostAndTellClientWhenReady", testSpan)
    GuestNavigationService.getInstance(context.project).navigateViaBackendAsync(filePath)
    openFileOnHostSpan.end()

    mutex.lock() // await for first code analysis to finish
    testSpan.end()
    messageBusConnection.disconnect()
  }

  /**
   * Without a parent, the span hangs under the test-wide context; otherwise it becomes a child of
   * the given span.
   */
  private fun startSpan(name: String, parentSpan: Span?): Span {
    return PerformanceTestSpan.TRACER.spanBuilder(name)
      .setParent(if (parentSpan == null) PerformanceTestSpan.getContext() else Context.current().with(parentSpan))
      .startSpan()
  }

  override fun getName(): String {
    return NAME
  }
}
