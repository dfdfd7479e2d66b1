package com.intellij.jupyter.py.editor.completion

import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.ConcurrentHashMap

/** The variables of each notebook's kernel as they were last read from it. */
@Service(Service.Level.PROJECT)
class JupyterRuntimeEnvService {
  /**
   * Keyed by notebook file and written from pooled threads, hence a concurrent map; each write
   * replaces the notebook's earlier list.
   */
  private val values = ConcurrentHashMap<VirtualFile, XValueChildrenList>()

  /**
   * Null until the notebook's variables have been read once.
   */
  fun getXValueChildrenList(file: VirtualFile): XValueChildrenList? = values[file]

  fun setXValueChildrenList(file: VirtualFile, list: XValueChildrenList) {
    values[file] = list
  }
}
