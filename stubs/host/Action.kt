// The start's `action ID FILE [OFFSET]` command: runs a registered action with the project, an editor of FILE (caret at
// OFFSET) and the file in its data context, prints what it did, and waits for the work it started (on the global scope too). FILE opens in the editor
// its file editor provider gives (a notebook in the notebook editor, whose cells are then saved and printed; an action on
// outputs runs on the output view of the cell at OFFSET).
package host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.debug.DebugProbes

suspend fun action(project: Project, args: List<String>) {
  if (args.size !in 2..3) throw UsageException("usage: PROJECT_DIR action ID FILE [OFFSET]")
  val action = ActionManager.getInstance().getAction(args[0], project) ?: throw UsageException("no action ${args[0]} in plugin.xml")
  val file = LocalFileSystem.getInstance().findFileByIoFile(projectFile(project, args[1])) ?: throw UsageException("no such file: ${args[1]}")
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val editor = FileEditorManager.getInstance(project).openFile(file, true).filterIsInstance<TextEditor>().firstOrNull()?.editor
               ?: EditorFactory.getInstance().createEditor(document, project, file, false)
  // OFFSET counts in the text that the editor shows (a notebook's cells, not its file).
  val length = editor.document.textLength
  args.getOrNull(2)?.let { offset -> editor.caretModel.moveToOffset(offset.toIntOrNull()?.takeIf { it in 0..length } ?: throw UsageException("offset must be within 0..$length")) }
  val editorContext = DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.PSI_FILE.name -> PsiManager.getInstance(project).findFile(file)
      else -> null
    }
  }
  // In a notebook, an action that applies to the first output view of the cell at OFFSET runs on it, selected as a click on
  // it does; other actions run on the caret in the cell's text.
  val output = args.getOrNull(2)?.let { NotebookCellInlayManager.get(editor)?.cells?.getOrNull(editor.cellSelectionModel!!.primarySelectedCell.ordinal) }
    ?.outputs?.outputs?.get()?.firstNotNullOfOrNull { it.component }
  val contexts = listOfNotNull(output?.let { outputContext(it, editorContext) }, editorContext)
  try {
    // The action runs as a click on its toolbar button.
    val button = javax.swing.JButton(action.templatePresentation.text)
    val click = java.awt.event.MouseEvent(button, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false)
    val event = contexts.map { AnActionEvent(it, "MainMenu", inputEvent = click).also(action::update) }
      .let { events -> events.firstOrNull { it.presentation.isEnabled && it.presentation.isVisible } ?: events.last() }
    val name = event.presentation.text ?: action.templatePresentation.text ?: args[0]
    if (!event.presentation.isEnabled || !event.presentation.isVisible) {
      println("Action ${args[0]} ($name) is disabled here")
      return
    }
    // A group that performs itself (a toolbar chooser) runs like an action and shows its popup.
    if (action is ActionGroup && !action.templatePresentation.isPerformGroup) {
      println("Group ${args[0]} ($name): ${action.getChildren(event).joinToString { ActionManager.getInstance().getId(it) ?: it.templatePresentation.text ?: "?" }}")
      return
    }
    val before = (action as? ToggleAction)?.isSelected(event)
    println("Action ${args[0]} ($name) performed")
    val launched = globalCoroutinesLaunchedBy { action.actionPerformed(event) }
    if (action is ToggleAction) println("  selected: $before -> ${action.isSelected(event)}")
    launched.forEach { it.join() }
    Host.awaitBackgroundWork()
    if (NotebookCellLines.hasSupport(editor)) printSavedNotebook(editor)
  }
  finally {
    EditorFactory.getInstance().releaseEditor(editor)
  }
}

/**
 * Runs [block] and returns the coroutines it launched on the global scope (without a parent), which no service's scope holds:
 * the coroutine debug probes see them.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private fun globalCoroutinesLaunchedBy(block: () -> Unit): List<Job> {
  DebugProbes.enableCreationStackTraces = false
  DebugProbes.install()
  try {
    block()
    return DebugProbes.dumpCoroutinesInfo().mapNotNull { it.job }.filter { it.parent == null }
  }
  finally {
    DebugProbes.uninstall()
  }
}

/**
 * The data context of a selected output view as the IDE builds it: its context component is the component that takes the
 * focus (an output's text editor, else the view); the UI data providers from there up give their data, the innermost first,
 * a key they set to none hiding it; the rest comes from [editorContext].
 */
private fun outputContext(view: java.awt.Component, editorContext: DataContext): DataContext {
  fun focusable(component: java.awt.Component): java.awt.Component? = component as? EditorComponentImpl
    ?: (component as? java.awt.Container)?.components?.firstNotNullOfOrNull { focusable(it) }
  val focused = focusable(view) ?: view
  val sinks = generateSequence(focused) { it.parent }.filterIsInstance<UiDataProvider>().map { DataSink().also(it::uiDataSnapshot) }.toList()
  return DataContext { id ->
    val sink = sinks.firstOrNull { id in it.data }
    if (id == "contextComponent") focused else if (sink != null) sink.data[id] else editorContext.getData(id)
  }
}
