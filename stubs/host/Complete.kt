// The start's `complete FILE OFFSET` command: fires the inline completion event of a direct call and prints each provider's suggestion.
package host

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.flow.toList

suspend fun complete(project: Project, args: List<String>) {
  if (args.size != 2) throw UsageException("usage: PROJECT_DIR complete FILE OFFSET")
  val file = LocalFileSystem.getInstance().findFileByIoFile(projectFile(project, args[0]))
    ?: throw UsageException("no such file: ${args[0]}")
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val offset = args[1].toIntOrNull()?.takeIf { it in 0..document.textLength }
    ?: throw UsageException("offset must be within 0..${document.textLength}")
  val editor = EditorFactory.getInstance().createEditor(document, project, file, false)
  editor.caretModel.moveToOffset(offset)
  val event = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret)
  var answered = 0
  try {
    // Every enabled provider is asked here, while the IDE's inline completion handler uses only
    // the first enabled one.
    for (provider in InlineCompletionProvider.EP_NAME.extensionList) {
      if (!provider.isEnabled(event)) continue
      val request = event.toRequest() ?: continue
      val variants = provider.getSuggestion(request).getVariants()
      val texts = variants.map { variant -> variant.elements.toList().joinToString("") { it.text } }.filter { it.isNotEmpty() }
      if (texts.isEmpty()) {
        println("${provider.id.id}: no suggestion")
      }
      else {
        answered++
        texts.forEach { println("${provider.id.id}: suggestion at $offset:\n$it") }
      }
    }
  }
  finally {
    EditorFactory.getInstance().releaseEditor(editor)
  }
  if (answered == 0) println("No inline completion provider answered at ${file.name}:$offset")
}
