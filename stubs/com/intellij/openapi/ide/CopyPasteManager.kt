// Stand-in for the IDE's clipboard: kept in memory.
package com.intellij.openapi.ide

import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) { contents = content }

  /** The clipboard's data of [flavor], or null when it holds none. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getContents(flavor: java.awt.datatransfer.DataFlavor): T? =
    contents?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as T?

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
