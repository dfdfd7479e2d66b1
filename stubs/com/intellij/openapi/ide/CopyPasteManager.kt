// Stand-in for the IDE's clipboard: kept in memory.
package com.intellij.openapi.ide

import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) { contents = content }

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
