package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Disposes the module of a remote server whose authority changed or that was removed. */
class JupyterRemoteEphemeralModuleManagerKnownRemoteServerListenerRemoteChangedClosure1x1x1(private val module: Module) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The module may already be disposed by the time this runs; then it is left alone.
    if (module.isDisposed) return
    writeAction { ModuleManager.getInstance(module.project).disposeModule(module) }
  }
}

/** Creates the module of [file]'s authority once, keeping it in the manager's list of that authority's modules. */
class JupyterRemoteEphemeralModuleManagerEnsureModuleInitializedClosure2(
  private val file: JupyterRemoteVirtualFile,
  private val manager: JupyterRemoteEphemeralModuleManager,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Holding the manager's mutex makes getting the authority's list and creating its module one
    // step, so two files of one authority cannot both create it.
    manager.mutex.withLock {
      val modules = manager.registeredModulesByAuthority.getOrPut(file.remotePath.authority) { mutableListOf() }
      manager.ensureModuleInitialized(manager.project, file, modules)
    }
  }
}
