package com.intellij.jupyter.core.jupyter.editor.completion

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.frame.XValueChildrenList

/** Told when the variables of a notebook's kernel session were loaded anew. */
interface JupyterRuntimeProcessListener {
  fun notebookSessionEnvironmentUpdated(virtualFile: VirtualFile, values: XValueChildrenList?)

  companion object {
    // @JvmField lets Java callers read TOPIC as a plain field.
    @JvmField
    val TOPIC: Topic<JupyterRuntimeProcessListener> = Topic("Jupyter runtime environment", JupyterRuntimeProcessListener::class.java)
  }
}
