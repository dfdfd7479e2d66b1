// Stand-in for the IDE's drag and drop: targets registered per component, and the event a drop target is given.
package com.intellij.ide.dnd

import com.intellij.openapi.Disposable
import java.awt.datatransfer.DataFlavor
import javax.swing.JComponent

/** A drag over or a drop on a target: what is dragged, and the target's answer. */
open class DnDEvent(val attachedObject: Any?) {
  var isDropPossible: Boolean = false
  var highlighting: Int = 0
    private set

  fun setHighlighting(component: JComponent, kind: Int) {
    highlighting = kind
  }

  /** Dragged files, if the drag carries a file list. */
  fun transferDataFiles(): List<java.io.File> = (attachedObject as? java.awt.datatransfer.Transferable)
    ?.takeIf { it.isDataFlavorSupported(DataFlavor.javaFileListFlavor) }
    ?.let { (it.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<java.io.File>() }.orEmpty()
}

interface DnDTarget {
  fun update(event: DnDEvent): Boolean
  fun drop(event: DnDEvent)
}

/** A target that takes files dragged from outside the IDE. */
interface DnDNativeTarget : DnDTarget

class DnDManager private constructor() {
  val targets: MutableMap<JComponent, DnDTarget> = java.util.concurrent.ConcurrentHashMap()

  fun registerTarget(target: DnDTarget, component: JComponent, parentDisposable: Disposable) {
    targets[component] = target
    com.intellij.openapi.util.Disposer.register(parentDisposable) { targets.remove(component) }
  }

  companion object {
    private val instance = DnDManager()
    @JvmStatic fun getInstance(): DnDManager = instance
  }
}
