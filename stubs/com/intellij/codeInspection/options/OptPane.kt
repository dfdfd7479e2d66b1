// Stand-in for the IDE's declarative inspection options: the controls a tool's options pane lists.
package com.intellij.codeInspection.options

/**
 * Factory methods wrap their arguments, in order, into plain control records.
 */
interface OptComponent

class OptCheckbox(val bindId: String, val label: String) : OptComponent
class OptTableColumn(val bindId: String, val name: String)
class OptTable(val label: String, val children: List<OptTableColumn>) : OptComponent

class OptPane(val components: List<OptComponent>) {
  companion object {
    @JvmStatic fun pane(vararg components: OptComponent): OptPane = OptPane(components.toList())
    @JvmStatic fun checkbox(bindId: String, label: String): OptCheckbox = OptCheckbox(bindId, label)
    @JvmStatic fun table(label: String, vararg columns: OptTableColumn): OptTable = OptTable(label, columns.toList())
    @JvmStatic fun column(bindId: String, name: String): OptTableColumn = OptTableColumn(bindId, name)
  }
}
