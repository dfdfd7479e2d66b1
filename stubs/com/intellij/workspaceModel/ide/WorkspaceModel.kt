// Stand-in for the IDE's workspace-model helpers.
package com.intellij.workspaceModel.ide

import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.nio.file.Path

fun VirtualFileUrl.toPath(): Path = Path.of(url.removePrefix("file://"))
