// Stand-in for the IDE's dependency viewer panel: a list of each analysed file with the files it uses.
package com.intellij.packageDependencies.ui

import com.intellij.openapi.project.Project
import com.intellij.packageDependencies.ForwardDependenciesBuilder
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import java.awt.BorderLayout

class DependenciesPanel(val project: Project, val builders: List<ForwardDependenciesBuilder>) : JPanel(BorderLayout()) {
  /** One row per analysed file: its name and the names of the files it uses. */
  val rows: List<String> = builders.flatMap { builder ->
    builder.dependencies.map { (file, used) -> "${file.name} -> ${used.joinToString { it.name }.ifEmpty { "-" }}" }
  }

  init {
    add(JScrollPane(JList(rows.toTypedArray())), BorderLayout.CENTER)
  }
}
