/*
 * Builds the structure-view tree for a Jupyter notebook by walking the document's cell intervals
 * in order. Markdown headings from markdown cells and from markdown display outputs of code cells
 * become elements, and code cells become elements too when the settings allow it. Elements are
 * nested by heading level using a stack of open parents, which is shared state and is cleared on
 * each getChildren call. Every element is registered with the model for its interval. Each code
 * cell is also attached to the element on top of the stack, which takes on that cell's execution
 * status.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowPythonCellsMode
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.visualization.NotebookCellLines
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/**
 * Root of the tree; its children are rebuilt from the document on every getChildren call.
 */
class JupyterStructureViewRoot(
  private val psiFile: JupyterFile,
  private val model: JupyterStructureViewModel
) : StructureViewTreeElement {
  companion object {
    // Code cells are nested below every markdown heading level (1..6)
    private const val CODE_CELL_HEADING_LEVEL: Int = 7
    /**
     * In STARTS_WITH_COMMENT mode, only code cells whose first non-blank line starts with this
     * prefix are listed.
     */
    private const val CODE_CELL_HEADING_PREFIX: String = "# "
    /**
     * Longer titles are cut to 50 characters plus the suffix, so a label title is at most 53
     * characters.
     */
    private const val MAX_LABEL_LENGTH: Int = 50
    private const val TRUNCATION_SUFFIX: String = "..."
    private val HTML_TAG_REGEX = "<[^>]*>".toRegex()
    private val MULTI_SPACE_REGEX = "\\s+".toRegex()
    /**
     * ATX headings map to levels 1 to 6 and setext (underlined) headings to 1 and 2; any other
     * node type is not a heading.
     */
    private val headingTypes = mapOf(
      MarkdownElementTypes.ATX_1 to 1,
      MarkdownElementTypes.ATX_2 to 2,
      MarkdownElementTypes.ATX_3 to 3,
      MarkdownElementTypes.ATX_4 to 4,
      MarkdownElementTypes.ATX_5 to 5,
      MarkdownElementTypes.ATX_6 to 6,
      MarkdownElementTypes.SETEXT_1 to 1,
      MarkdownElementTypes.SETEXT_2 to 2
    )
  }

  private val mdParser = MarkdownParser(GFMFlavourDescriptor())
  private val rootPresentation: ItemPresentation = JupyterStructureItemPresentation(psiFile.name, null, null, 0)
  /**
   * Levels strictly increase from bottom to top, because addToStructure pops every entry whose
   * level is not below the new one.
   */
  private val parentStack = mutableListOf<JupyterStructureViewCellElement>()
  private val settings: JupyterSettings = JupyterSettings.getInstance()

  override fun getChildren(): Array<TreeElement> {
    // Documents without cell-line support get an empty tree.
    if (!NotebookCellLines.hasSupport(psiFile.fileDocument)) return emptyArray()
    val intervals = NotebookCellLines.get(psiFile.fileDocument).intervals
    val rootChildren = mutableListOf<TreeElement>()
    // The stack outlives a call, so leftovers from the previous build must not become parents.
    parentStack.clear()
    for (interval in intervals) {
      val titles = extractCellTitles(interval)
      for (it in titles) {
        addToStructure(interval, it, rootChildren)
      }
      // Runs after the cell's own titles are added, so the status goes to the element pushed last,
      // which may be this cell's own element.
      if (interval.type.toJupyterCellType() == JupyterCellType.CODE) {
        handleCodeCellStatus(interval)
      }
    }
    return rootChildren.toTypedArray()
  }

  private fun extractCellTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    return when (cell.type.toJupyterCellType()) {
      // The code title (level 7) comes first, so a markdown output heading (level 1 to 6) that
      // follows pops it and is placed as a sibling or higher, not as its child.
      JupyterCellType.CODE -> extractCodeCellTitles(cell) + extractMarkdownOutputTitles(cell)
      JupyterCellType.MARKDOWN -> extractMarkdownCellTitles(cell)
      else -> emptyList()
    }
  }

  private fun extractCodeCellTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    if (!settings.showPythonCellsInStructure) {
      return emptyList()
    }
    val source = cell.getContentText(psiFile.fileDocument)
    // A blank or empty code cell yields no title.
    val firstNonEmptyLine = source.lineSequence().find { it.isNotBlank() } ?: return emptyList()
    val hasCodeHeading = firstNonEmptyLine.startsWith(CODE_CELL_HEADING_PREFIX)
    // && binds tighter than ||: ALL lists every non-blank cell, and STARTS_WITH_COMMENT lists only
    // cells with the prefix.
    val includeCell = settings.showPythonCellsInStructureMode == JupyterStructureShowPythonCellsMode.ALL ||
                      settings.showPythonCellsInStructureMode == JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT && hasCodeHeading
    if (!includeCell) {
      return emptyList()
    }
    val title = if (hasCodeHeading) {
      firstNonEmptyLine.removePrefix(CODE_CELL_HEADING_PREFIX).trim()
    } else {
      firstNonEmptyLine
    }.let { if (it.length > MAX_LABEL_LENGTH) it.take(MAX_LABEL_LENGTH) + TRUNCATION_SUFFIX else it }
    // Ordinals start at 0, so cell 0 with "# Load data" becomes "1. Load data".
    val label = "${cell.ordinal + 1}. $title"
    return listOf(JupyterCellTitleInfo(CODE_CELL_HEADING_LEVEL, label, JupyterCellType.CODE, hasCodeHeading))
  }

  private fun extractMarkdownCellTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    val text = cell.getContentText(psiFile.fileDocument).toString()
    return extractMarkdownTitlesFromText(text)
  }

  /**
   * Only display-data outputs that carry a text/markdown entry contribute headings; the paired
   * index is dropped.
   */
  private fun extractMarkdownOutputTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    val jupyterCell: JupyterCell = cell.toJupyterCell(psiFile) ?: return emptyList()
    return jupyterCell
      .outputs?.outputs
      ?.mapIndexedNotNull { idx, out ->
        val out = out as? JupyterDisplayDataOutput ?: return@mapIndexedNotNull null
        val markdownOutput = out.data?.getAsString(MimeType.TEXT_MARKDOWN.mimeType) ?: return@mapIndexedNotNull null
        idx to markdownOutput
      }
      ?.flatMap { (_, md) ->
        extractMarkdownTitlesFromText(md)
      } ?: emptyList()
  }

  private fun extractMarkdownTitlesFromText(text: String): List<JupyterCellTitleInfo> {
    val parsedTree = mdParser.parse(IElementType("ROOT"), text)
    val titles = mutableListOf<JupyterCellTitleInfo>()

    // Pre-order depth-first traversal, so headings come out in text order.
    fun walk(node: ASTNode) {
      if (isMarkdownHeading(node)) {
        val titleText = extractNodeText(node, text)
        titles.add(JupyterCellTitleInfo(
          level = getMarkdownTitleLevel(node),
          title = titleText,
          cellType = JupyterCellType.MARKDOWN
        ))
      }
      for (it in node.children) {
        walk(it)
      }
    }

    walk(parsedTree)
    return titles
  }

  private fun addToStructure(cell: NotebookCellLines.Interval, titleInfo: JupyterCellTitleInfo, rootChildren: MutableList<TreeElement>) {
    val structureViewElement = JupyterStructureViewCellElement(
      cell,
      titleInfo.title,
      titleInfo.level,
      null,
      model,
      titleInfo.cellType,
      titleInfo.isCodeCellHeading
    )
    // Example: with stack levels [1, 3], a level-2 title pops 3, attaches under 1, and the stack
    // becomes [1, 2].
    while (parentStack.isNotEmpty() && parentStack.last().level >= titleInfo.level) {
      parentStack.removeAt(parentStack.size - 1)
    }
    if (parentStack.isNotEmpty()) {
      parentStack.last().addChild(structureViewElement)
    }
    else {
      rootChildren.add(structureViewElement)
    }
    model.setIntervalToComponent(cell, structureViewElement)
    parentStack.add(structureViewElement)
  }

  private fun handleCodeCellStatus(cell: NotebookCellLines.Interval) {
    // A code cell that comes before any element gets no parent and no status.
    val parentElement = parentStack.lastOrNull() ?: return
    parentElement.associateInterval(cell)
    model.setIntervalToComponent(cell, parentElement)
    parentElement.updateStatus(model.getCellStatus(cell.ordinal))
  }

  /**
   * Drops the header marker child, joins the leaf text, strips HTML tags and collapses whitespace,
   * so "## Intro <b>part</b>  one" gives "Intro part one".
   */
  private fun extractNodeText(node: ASTNode, contentText: String): String =
    node.children
      .filterNot { it.type.name == "ATX_HEADER" }
      .flatMap(::collectTextNodes)
      .joinToString("") { it.getTextInNode(contentText) }
      .replace(HTML_TAG_REGEX, "")
      .replace(MULTI_SPACE_REGEX, " ")
      .trim()

  /**
   * Only leaf nodes carry text; inner nodes are expanded recursively.
   */
  private fun collectTextNodes(node: ASTNode): List<ASTNode> =
    if (node.children.isEmpty()) listOf(node)
    else node.children.flatMap(::collectTextNodes)

  private fun isMarkdownHeading(node: ASTNode): Boolean = node.type in headingTypes.keys

  /**
   * Callers check isMarkdownHeading first, so the exception is raised only if a non-heading node
   * is passed.
   */
  private fun getMarkdownTitleLevel(node: ASTNode): Int =
    headingTypes[node.type]
    ?: throw IllegalStateException("Node is not a heading")

  override fun getPresentation(): ItemPresentation = rootPresentation

  /**
   * The root is shown and identified by the notebook's file name.
   */
  override fun getValue(): Any = psiFile.name
}
