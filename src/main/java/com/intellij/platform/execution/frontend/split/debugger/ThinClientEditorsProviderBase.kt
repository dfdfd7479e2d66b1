/*
 * Supplies debugger expression editors on the thin client by turning expressions into documents
 * and documents back into expressions. createDocument tags each new document with user data:
 * source position, provider kind, initial expression and project id. It then runs the subclass
 * hook and schedules binding to the frontend document host. createExpression reads the document
 * text and records that document's id on the resulting expression.
 */
package com.intellij.platform.execution.frontend.split.debugger

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.util.Boxed
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.thinclient.fs.ThinClientFileType

abstract class ThinClientEditorsProviderBase(private val kind: Kind) : XDebuggerEditorsProvider() {
  /**
   * Used to tag and differentiate between created documents
   */
  enum class Kind {
    Watch,
    BreakpointCondition
  }

  /**
   * Runs after the standard tags are stored and before binding is scheduled, so subclasses can
   * attach more user data.
   */
  protected open fun putAdditionalInfo(document: Document) {
  }

  override fun getFileType(): FileType {
    return ThinClientFileType
  }

  override fun createExpression(project: Project, document: Document, language: Language?, mode: EvaluationMode): XExpression {
    val text: String = document.text

    return ThinExpression(text, language, mode).apply {
      isNew = true
      sandboxDocumentId = document.getDocumentId(project)
    }
  }

  override fun createDocument(project: Project, expression: XExpression, sourcePosition: XSourcePosition?, mode: EvaluationMode): Document {
    val text: String = expression.expression
    val document: Document = EditorFactory.getInstance().createDocument(text)

    // Boxing keeps a null source position distinguishable from an untagged document, whose
    // property reads null.
    document.sourcePosition = Boxed(sourcePosition)
    document.providerKind = kind
    // Any expression that is not a ThinExpression is replaced by a default one built from the same
    // text.
    document.initialExpression = expression as? ThinExpression ?: ThinExpression.createDefault(text)
    document.debuggerRdProjectId = project.rdProjectId
    putAdditionalInfo(document)
    // Binding is deferred, so it happens after the fully tagged document has been returned.
    application.invokeLater {
      FrontendDocumentHost.getInstance(project.frontendProjectSession.appSession).bindDocument(document)
    }
    return document
  }

  companion object {
    /**
     * These read null on any document not created by createDocument.
     */
    var Document.sourcePosition: Boxed<XSourcePosition>?
      by userData()
    var Document.providerKind: Kind?
      by userData()
    var Document.initialExpression: ThinExpression?
      by userData()
    var Document.debuggerRdProjectId: RdProjectId?
      by userData()
  }
}
