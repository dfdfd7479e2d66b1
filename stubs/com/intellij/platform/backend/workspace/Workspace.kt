// Stand-in for the IDE's workspace-model file lookup.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

val VirtualFileUrl.virtualFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://"))
