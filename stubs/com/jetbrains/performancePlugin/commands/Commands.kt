// Stand-in for the performance-testing plug-in's script commands: the coroutine command base, the open-file options, and plain commands that do nothing here.
package com.jetbrains.performancePlugin.commands

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand

abstract class PerformanceCommandCoroutineAdapter(text: String, line: Int) : AbstractCommand(text, line) {
  protected abstract suspend fun doExecute(context: PlaybackContext)
  abstract fun getName(): String

  override suspend fun execute(context: PlaybackContext) = doExecute(context)
}

class OpenFileCommand {
  class Options(val file: String?)

  companion object {
    /** Reads "-file PATH" from the arguments; null when they hold no option. */
    @JvmStatic
    fun getOptions(arguments: String): Options? {
      val tokens = arguments.split(' ').filter { it.isNotEmpty() }
      if (tokens.none { it.startsWith("-") }) return null
      return Options(tokens.getOrNull(tokens.indexOf("-file") + 1)?.takeIf { "-file" in tokens })
    }
  }
}

/** A host command that has nothing to act on in this stand-in. */
abstract class PlainCommand(text: String, line: Int) : AbstractCommand(text, line) {
  /**
   * Unlike the plug-in's commands, which act on the IDE, each subclass here finishes at once
   * without any effect.
   */
  override suspend fun execute(context: PlaybackContext) {}
}

class CleanCaches(text: String, line: Int) : PlainCommand(text, line)
class CloseAllTabsCommand(text: String, line: Int) : PlainCommand(text, line)
class CodeAnalysisCommand(text: String, line: Int) : PlainCommand(text, line)
class DelayTypeCommand(text: String, line: Int) : PlainCommand(text, line)
class DoLocalInspection(text: String, line: Int) : PlainCommand(text, line)
class ExpandEditorMenuCommand(text: String, line: Int) : PlainCommand(text, line)
class ExpandMainMenuCommand(text: String, line: Int) : PlainCommand(text, line)
class ExpandProjectViewCommand(text: String, line: Int) : PlainCommand(text, line)
class GoToCommand(text: String, line: Int) : PlainCommand(text, line)
class IdeEditorKeyCommand(text: String, line: Int) : PlainCommand(text, line)
class OpenProjectViewCommand(text: String, line: Int) : PlainCommand(text, line)
class ScrollEditorCommand(text: String, line: Int) : PlainCommand(text, line)
class SearchEverywhereCommand(text: String, line: Int) : PlainCommand(text, line)
class SelectCommand(text: String, line: Int) : PlainCommand(text, line)
class ShowFileStructurePopupCommand(text: String, line: Int) : PlainCommand(text, line)
class TakeScreenshotCommand(text: String, line: Int) : PlainCommand(text, line)
class WaitForFinishedCodeAnalysis(text: String, line: Int) : PlainCommand(text, line)
class WaitForProjectViewCommand(text: String, line: Int) : PlainCommand(text, line)
