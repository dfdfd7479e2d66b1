package com.intellij.jupyter.core.jupyter.remote.vfs.utils

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/** The scope of the remote file system's background requests; it lives as long as the application. */
@Service(Service.Level.APP)
class JupyterFsCoroutineScope(scope: CoroutineScope) : CoroutineScope by scope
