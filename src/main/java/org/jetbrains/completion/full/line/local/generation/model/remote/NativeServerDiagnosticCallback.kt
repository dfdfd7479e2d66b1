package org.jetbrains.completion.full.line.local.generation.model.remote

import com.intellij.execution.process.ProcessListener

/** Told of the native server process's life and output, its address and the state of the channel to it. */
interface NativeServerDiagnosticCallback : ProcessListener {
  /**
   * The state comes as its name, such as READY or SHUTDOWN.
   */
  fun grpcChannelStateChanged(connectivityState: String)

  fun connectionAddress(hostname: String, port: Int)
}
