// Stand-in for the IDE's diff viewer: two texts side by side with their titles, and the changed lines marked.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.BorderFactory

/**
 * The request panel shows both texts read-only and marks with "! " each line that differs from the
 * other side's line of the same number. No alignment of inserted or deleted lines is done.
 */
class DocumentContent(val text: String)

class DiffContentFactory private constructor() {
  fun create(text: String): DocumentContent = DocumentContent(text)

  companion object {
    private val instance = DiffContentFactory()
    @JvmStatic fun getInstance(): DiffContentFactory = instance
  }
}

class DiffRequestPanel internal constructor() {
  val component: JComponent = JPanel(GridLayout(1, 2))

  fun setRequest(request: SimpleDiffRequest) {
    component.removeAll()
    val left = request.content1.text.lines()
    val right = request.content2.text.lines()
    fun side(lines: List<String>, other: List<String>, title: String?) = JScrollPane(JTextArea(
      lines.mapIndexed { i, line -> (if (other.getOrNull(i) == line) "  " else "! ") + line }.joinToString("\n")
    ).apply { isEditable = false }).apply { border = BorderFactory.createTitledBorder(title ?: "") }
    component.add(side(left, right, request.title1))
    component.add(side(right, left, request.title2))
  }
}

class DiffManager private constructor() {
  fun createRequestPanel(project: Project?, parent: Disposable, window: java.awt.Window?): DiffRequestPanel = DiffRequestPanel()

  companion object {
    private val instance = DiffManager()
    @JvmStatic fun getInstance(): DiffManager = instance
  }
}
