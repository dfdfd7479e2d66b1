// Stand-in for the IDE's handler of a started process that can be killed: once told to start, it reads the process's output
// and passes it to its listeners line by line, then tells them that the process ended.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Unlike the IDE's class, this is not a ProcessHandler here.
 */
open class KillableProcessHandler(val process: Process, val commandLine: String) {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  val isProcessTerminated: Boolean get() = !process.isAlive

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  fun startNotify() {
    listeners.forEach { it.startNotified(ProcessEvent()) }
    val readers = listOf(read(process.inputStream, ProcessOutputType.STDOUT), read(process.errorStream, ProcessOutputType.STDERR))
    thread(isDaemon = true, name = "Wait for $commandLine") {
      readers.forEach { it.join() }
      val exitCode = process.waitFor()
      listeners.forEach { it.processTerminated(ProcessEvent(exitCode = exitCode)) }
    }
  }

  private fun read(stream: InputStream, type: ProcessOutputType): Thread = thread(isDaemon = true, name = "Read $type of $commandLine") {
    val key = Key<Any>(type.name)
    stream.bufferedReader().forEachLine { line -> listeners.forEach { it.onTextAvailable(ProcessEvent("$line\n"), key) } }
  }

  /**
   * Sends no processWillTerminate, unlike the IDE.
   */
  fun destroyProcess() {
    process.destroy()
  }

  fun killProcess() {
    process.destroyForcibly()
  }
}
