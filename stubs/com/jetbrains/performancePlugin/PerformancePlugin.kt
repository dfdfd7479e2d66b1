// Stand-in for the performance-testing plug-in's script API: command providers, command factories and the test's tracer.
package com.jetbrains.performancePlugin

import com.intellij.openapi.ui.playback.commands.AbstractCommand
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context

/** Makes the command of one script line from its text and line number. */
fun interface CreateCommand {
  operator fun invoke(text: String, line: Int): AbstractCommand
}

/** Gives the script commands of a plug-in, keyed by their "%name". */
interface CommandProvider {
  fun getCommands(): Map<String, CreateCommand>

  companion object {
    @JvmField
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<CommandProvider> =
      com.intellij.openapi.extensions.ExtensionPointName("com.jetbrains.performancePlugin.commandProvider")
  }
}

object PerformanceTestSpan {
  @JvmField
  val TRACER: Tracer = GlobalOpenTelemetry.getTracer("performance-testing")

  /** The context that a test's root spans attach to. */
  @JvmStatic
  fun getContext(): Context = Context.current()
}
