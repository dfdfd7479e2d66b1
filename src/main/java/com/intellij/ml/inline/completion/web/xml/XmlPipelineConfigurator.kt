/*
 * Builds the XML completion pipeline for one request. Two tag-trimming transformers are added to
 * the predefined code transformers, one filter is set up with '>' as its character, and no
 * validators are used.
 */
package com.intellij.ml.inline.completion.web.xml

import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.postprocessing.CustomTransformers
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfiguration
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer

internal object XmlPipelineConfigurator : MLCompletionPipelineConfigurator {
  override fun configure(parameters: MLCompletionParameters): MLCompletionPipelineConfiguration {
    val file = parameters.file
    val document = parameters.editor.document

    // The closing-tag transformer is bound to this request's file, document and caret offset, so
    // each call creates a new instance.
    val transformers = listOf<ProposalTransformer>(
      TrimAlreadyClosingTagPartTransformer(file, document, parameters.offset),
      XmlTrimBracketsTransformer,
    )

    val config = MLCompletionPipelineConfiguration(
      transformers = CustomTransformers.WithCustomAndPredefinedCodeTransformers(transformers),
      filters = listOf(
        XmlValuableCharacterAfterCaretFilter(listOf('>'), parameters)
      ),
      validators = emptyList()
    )
    return config
  }
}
