/*
 * Holds what a single ML inline completion needs to know about where and how it was requested,
 * built under a read lock from an inline completion request.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.concurrency.annotations.RequiresReadLock
import org.jetbrains.annotations.ApiStatus

data class MLCompletionParameters(
  val editor: Editor,
  val file: PsiFile,
  val offset: Int,
  val position: PsiElement,
  val isComment: Boolean,
  val inlineRequest: InlineCompletionRequest,
  val allowModelCall: Boolean,
  val accurateLanguage: Language,
  @Deprecated(
    message = "None of the current UX modes support extension of lookup items")
  val lookupItemPrefix: LookupElement?
) {
  companion object {
    @RequiresReadLock
    @ApiStatus.Internal
    fun buildFrom(request: InlineCompletionRequest, languageKit: MLCompletionLanguageKit, lang: Language): MLCompletionParameters {
      // The request's end offset is used both for this lookup and as the parameters' offset.
      val position = PsiUtilCore.getElementAtOffset(request.file, request.endOffset)
      // Comment detection is delegated to the language kit's string literal supporter at the same
      // offset.
      val isComment = languageKit.stringLiteralSupporter.isComment(position, request.endOffset)

      // allowModelCall is false only when the request came from an inserted suggestion, and
      // lookupItemPrefix is always null here.
      return MLCompletionParameters(
        request.editor,
        request.file,
        request.endOffset,
        position,
        isComment,
        request,
        allowModelCall = request.event !is InlineCompletionEvent.SuggestionInserted,
        lang,
        lookupItemPrefix = null
      )
    }
  }

  /**
   * Derived from the file on each read, so it always matches file.project.
   */
  val project: Project get() = file.project
}
