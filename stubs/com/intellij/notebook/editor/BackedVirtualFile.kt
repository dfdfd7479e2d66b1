// Stand-in for the notebook editor's file that shows another file (its origin).
package com.intellij.notebook.editor

import com.intellij.openapi.vfs.VirtualFile

interface BackedVirtualFile {
  val originFile: VirtualFile
}
