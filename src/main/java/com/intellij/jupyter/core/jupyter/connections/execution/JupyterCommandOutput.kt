package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs [code] on the session's kernel, outside the notebook's queue, and waits for its reply.
 * @return what the code printed to stdout
 * @throws JupyterExecutionException when the code fails or no reply comes within [timeoutSeconds]
 */
fun JupyterNotebookSession.executeAndReadStdout(code: String, silent: Boolean, timeoutSeconds: Long): String {
  val stdout = StringBuilder()
  // Holds the error text, or null on success. It is completed once, by whichever of the reply or
  // the idle status comes last.
  val done = CompletableFuture<String?>()
  // The reply comes on the shell channel, the printed text on iopub: the command is done once the
  // reply has come and the kernel is idle again, which it tells after the last output.
  val callback = object : JupyterExecutionCallbackAdapter() {
    private var error: String? = null
    private var replied = false
    private var idle = false

    override fun onUpdateOutput(message: JupyterMessage) {
      val content = message.messageContent
      when (message.header.messageType) {
        // Only stdout is collected; stderr and rich outputs are dropped. stdout is locked because
        // appends and the final read can come from different threads.
        JupyterMessageType.STREAM -> if (content.path("name").asText() == "stdout") synchronized(stdout) { stdout.append(content.path("text").asText()) }
        // The latest error message wins, and the generic text below never replaces it.
        JupyterMessageType.ERROR -> synchronized(this) { error = "${content.path("ename").asText()}: ${content.path("evalue").asText()}" }
        else -> {}
      }
    }

    override fun onStatus(message: JupyterStatusMessage) {
      // Busy and starting states are ignored.
      if (message.executionState != JupyterExecutionState.IDLE) return
      synchronized(this) { idle = true }
      finishIfDone()
    }

    override fun onExecuteReply(message: JupyterMessage) {
      synchronized(this) {
        replied = true
        // A non-ok reply with no error message before it still fails, with a generic text.
        if (message.messageContent.path("status").asText() != "ok" && error == null) error = "the command failed"
      }
      finishIfDone()
    }

    private fun finishIfDone() {
      // Returns early until both the reply and idle have been seen. An empty string marks success
      // and becomes null below; an error text is never empty, since it holds at least ": ".
      val result = synchronized(this) { if (replied && idle) error ?: "" else return }
      done.complete(result.ifEmpty { null })
      finalizeCallback()
    }
  }
  kernelClient.execute(code, sessionId, {}, listOf(callback), silent)
  val error = try {
    // Blocks the calling thread, not suspending, for at most timeoutSeconds.
    done.get(timeoutSeconds, TimeUnit.SECONDS)
  }
  catch (e: TimeoutException) {
    throw JupyterExecutionException("No reply from the kernel in $timeoutSeconds seconds", e)
  }
  // The error text becomes the exception message; what was printed to stdout is then lost.
  if (error != null) throw JupyterExecutionException(error)
  return synchronized(stdout) { stdout.toString() }
}
