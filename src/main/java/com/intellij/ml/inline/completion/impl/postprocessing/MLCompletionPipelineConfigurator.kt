package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.MLCompletionParameters
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer

/**
 * Lets a language kit add its own transformers and filters to the post-processing pipeline.
 */
interface MLCompletionPipelineConfigurator {
  fun configure(parameters: MLCompletionParameters): MLCompletionPipelineConfiguration

  object Empty : MLCompletionPipelineConfigurator {
    /**
     * Adds nothing: only the predefined transformers run, with no extra filters or validators.
     */
    override fun configure(parameters: MLCompletionParameters): MLCompletionPipelineConfiguration = MLCompletionPipelineConfiguration()
  }
}

/**
 * A language's additions to the pipeline: its transformers, its soft [filters] (muted with the soft filters) and its
 * [validators] (hard filters that always apply).
 */
class MLCompletionPipelineConfiguration(
  val transformers: CustomTransformers = CustomTransformers.Predefined,
  internal val filters: List<ProposalFilter> = emptyList(),
  internal val validators: List<ProposalFilter> = emptyList(),
)

/**
 * Which transformers the pipeline runs: only the predefined ones, or the language's own together with the predefined ones.
 */
sealed class CustomTransformers {
  abstract val custom: List<ProposalTransformer>

  object Predefined : CustomTransformers() {
    override val custom: List<ProposalTransformer> get() = emptyList()
  }

  /**
   * The pipeline provider appends these after the predefined transformers, and all are then sorted
   * by their order.
   */
  class WithCustomAndPredefinedCodeTransformers(override val custom: List<ProposalTransformer>) : CustomTransformers()
}
