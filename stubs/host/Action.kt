// The start's `action ID FILE [OFFSET]` command: runs a registered action with the project, an editor of FILE (caret at
// OFFSET) and the file in its data context, prints what it did, and waits for the work it started. FILE opens in the editor
// its file editor provider gives (a notebook in the notebook editor, whose cells are then saved and printed).
package host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager

suspend fun action(project: Project, args: List<String>) {
  if (args.size !in 2..3) throw UsageException("usage: PROJECT_DIR action ID FILE [OFFSET]")
  val action = ActionManager.getInstance().getAction(args[0], project) ?: throw UsageException("no action ${args[0]} in plugin.xml")
  val file = LocalFileSystem.getInstance().findFileByIoFile(projectFile(project, args[1])) ?: throw UsageException("no such file: ${args[1]}")
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val editor = FileEditorManager.getInstance(project).openFile(file, true).filterIsInstance<TextEditor>().firstOrNull()?.editor
               ?: EditorFactory.getInstance().createEditor(document, project, file, false)
  args.getOrNull(2)?.let { offset -> editor.caretModel.moveToOffset(offset.toIntOrNull()?.takeIf { it in 0..document.textLength } ?: throw UsageException("offset must be within 0..${document.textLength}")) }
  val context = DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.PSI_FILE.name -> PsiManager.getInstance(project).findFile(file)
      else -> null
    }
  }
  try {
    // The action runs as a click on its toolbar button.
    val button = javax.swing.JButton(action.templatePresentation.text)
    val click = java.awt.event.MouseEvent(button, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false)
    val event = AnActionEvent(context, "MainMenu", inputEvent = click)
    action.update(event)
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
    action.actionPerformed(event)
    if (action is ToggleAction) println("  selected: $before -> ${action.isSelected(event)}")
    Host.awaitBackgroundWork()
    if (NotebookCellLines.hasSupport(editor)) printSavedNotebook(editor)
  }
  finally {
    EditorFactory.getInstance().releaseEditor(editor)
  }
}
