// Stand-in for the IDE's guard against editing files outside the project: keeps the files allowed for writing.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class NonProjectFileWritingAccessProvider {
  companion object {
    private val allowed = ConcurrentHashMap.newKeySet<VirtualFile>()

    @JvmStatic fun allowWriting(files: Iterable<VirtualFile>) {
      allowed += files
    }
  }
}
