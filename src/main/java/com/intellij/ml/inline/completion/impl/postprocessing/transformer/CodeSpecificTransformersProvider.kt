/*
 * Picks the post-processing transformers for a completion request, depending on whether the caret
 * is inside a comment. Callers go through getTransformers, which reads
 * request.parameters.isComment and hands the request to one of the two sealed implementations.
 * Comment requests get a single paragraph-trimming transformer whose length threshold comes from
 * the language settings. Code requests get four trimming transformers, three of them built from
 * the editor document and the request offset.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionRequest
import org.jetbrains.annotations.ApiStatus

sealed interface CodeSpecificTransformersProvider {
  @ApiStatus.OverrideOnly
  @ApiStatus.Internal
  fun transformers(request: MLCompletionRequest): List<ProposalTransformer>

  object Comment : CodeSpecificTransformersProvider {
    @ApiStatus.Internal
    override fun transformers(request: MLCompletionRequest): List<ProposalTransformer> {
      // The threshold decides when accumulated comment text is long enough to stop at the next
      // paragraph break.
      return listOf(
        KeepFirstOrMeaningfulParagraphTransformer(request.languageKit.languageSettings.minLengthForNotValuableFilter)
      )
    }
  }

  object Code : CodeSpecificTransformersProvider {
    @ApiStatus.Internal
    override fun transformers(request: MLCompletionRequest): List<ProposalTransformer> {
      // The document and offset are read once and shared by every transformer that needs the text
      // around the caret.
      val document = request.parameters.editor.document
      val offset = request.parameters.offset
      return listOf(
        TrimEmptyLinesAtStartTransformer(document, offset),
        TrimOutOfScopeSimpleTransformer(document, offset),
        TrimTrailingLineBreaksTransformer(),
        TrimExtraIndentsAtStartTransformer(document, offset),
      )
    }
  }

  companion object {
    internal fun getTransformers(request: MLCompletionRequest): List<ProposalTransformer> {
      return if (request.parameters.isComment) Comment.transformers(request) else Code.transformers(request)
    }
  }
}
