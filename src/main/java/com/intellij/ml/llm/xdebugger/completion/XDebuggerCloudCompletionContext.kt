/*
 * Builds the context for a completion request typed in a debugger editor. It takes text around the
 * paused source position and text around the caret in the expression editor. It adds the file's
 * project path, a request snapshot and, when available, the visible variables. It returns null
 * whenever any required piece is missing.
 */
package com.intellij.ml.llm.xdebugger.completion

import com.intellij.ml.inline.completion.api.PStringEx
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.context.runtime.collectCurrentVariables
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.completion.cloud.projectFilePath
import com.intellij.ml.llm.privacy.isAiIgnoreBlocked
import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl

data class XDebuggerCloudCompletionContext(
  val expressionPrefix: PStringEx,
  val expressionSuffix: PStringEx,
  val filePrefix: PStringEx,
  val fileSuffix: PStringEx,
  val filepath: PStringEx,
  override val requestSnapshot: CloudCompletionRequest.Snapshot,
  val visibleVariables: PSString?,
): MLCompletionContext {

  companion object {

    suspend fun composeFrom(request: CloudCompletionRequest): XDebuggerCloudCompletionContext? {
      val project = request.project
      // Without an active session or a current position, there is nothing to anchor the context,
      // so no context is built.
      val debugSession = XDebuggerManager.getInstance(project).currentSession  ?: return null
      val position = debugSession.currentPosition ?: return null
      val vFile = position.file
      // A blocked file stops the build before any of its text is read.
      if (isAiIgnoreBlocked(project, vFile)) {
        return null
      }
      // PSI lookup runs inside a read action.
      val psiFile = readAction { PsiManager.getInstance(project).findFile(vFile) } ?: return null
      val document = psiFile.viewProvider.document ?: return null
      // This pair is taken at the debugger's paused position in the source file, not at the caret.
      val (filePrefix, fileSuffix) = extractText(project, document, position.offset)

      val editor = request.parameters.editor
      val completionDocument = editor.document
      // This second pair comes from the completion editor at the request's caret offset.
      val (expressionPrefix, expressionSuffix) = extractText(project, completionDocument, request.parameters.offset)
      // Only an XDebugSessionImpl is passed to collectCurrentVariables; any other session leaves
      // visibleVariables null.
      val visibleVars = (debugSession as? XDebugSessionImpl)?.let { collectCurrentVariables(it) }

      return XDebuggerCloudCompletionContext(expressionPrefix, expressionSuffix, filePrefix, fileSuffix, psiFile.projectFilePath(), request.snapshot(), visibleVars)
    }

  }

}
