package com.intellij.ml.llm.completion.cloud.experiments

/**
 * The experiments of one language, declared block by block:
 * `experiments(languageId) { release("2025.2") { enabled = true; userFraction = 1.0; groups = listOf(...) }; eap { groups = listOf(...) } }`.
 */
class ExperimentsBuilder(private val languageId: String) {
  private val experiments = mutableListOf<RawAIExperimentData>()

  class Block {
    /** A block that is not enabled keeps its groups but takes no users. */
    var enabled: Boolean = true
    var userFraction: Double = 1.0
    var groups: List<AIExperiment> = emptyList()
  }

  /**
   * A disabled block is still recorded, with its groups and a fraction of 0.0, so it takes no
   * users. Adding the same version twice keeps both entries.
   */
  internal fun add(version: String, block: Block.() -> Unit) {
    val settings = Block().apply(block)
    experiments += RawAIExperimentData(languageId, version, if (settings.enabled) settings.userFraction else 0.0, settings.groups)
  }

  /**
   * Returns a copy, so later add calls leave a list that was already built unchanged.
   */
  fun build(): List<RawAIExperimentData> = experiments.toList()
}

fun experiments(languageId: String, block: ExperimentsBuilder.() -> Unit): List<RawAIExperimentData> =
  ExperimentsBuilder(languageId).apply(block).build()

@Suppress("UNUSED_PARAMETER")
fun experiments(connector: AIExperimentConnector, languageId: String, block: ExperimentsBuilder.() -> Unit): List<RawAIExperimentData> =
  experiments(languageId, block)

/** The experiment for users of the release [version]. */
fun ExperimentsBuilder.release(version: String, block: ExperimentsBuilder.Block.() -> Unit) = add(version, block)

/** The experiment for users of early-access builds. */
fun ExperimentsBuilder.eap(block: ExperimentsBuilder.Block.() -> Unit) = add(RawAIExperimentData.EAP_VERSION, block)
