package com.intellij.jupyter.core.jupyter.messages

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

/** The web front end of a notebook's outputs (widgets); it takes the kernel messages meant for it. */
interface JupyterKernelToFrontEndApi {
  /** True when the message was for the front end and is handled. */
  fun onKernelMessage(message: JupyterMessage): Boolean
}
