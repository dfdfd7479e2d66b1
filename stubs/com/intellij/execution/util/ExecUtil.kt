// Stand-in for the IDE's process runner: runs the command and waits for its output.
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput

object ExecUtil {
  @JvmStatic
  fun execAndGetOutput(commandLine: GeneralCommandLine): ProcessOutput {
    // Start failures throw IOException, not ExecutionException.
    val process = ProcessBuilder(*commandLine.command).start()
    val stderr = process.errorStream.bufferedReader().let { reader -> java.util.concurrent.CompletableFuture.supplyAsync { reader.readText() } }
    val stdout = process.inputStream.bufferedReader().readText()
    return ProcessOutput(stdout, stderr.get(), process.waitFor())
  }
}
