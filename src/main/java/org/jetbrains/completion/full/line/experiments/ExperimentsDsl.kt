package org.jetbrains.completion.full.line.experiments

/**
 * The experiments of one language, declared block by block:
 * `experiments(languageId) { release("2025.2") { enabled = false; userFraction = 1.0; groups = listOf(...) }; eap { groups = listOf(...) } }`.
 */
class FullLineExperimentsBuilder(private val languageId: String) {
  private val experiments = mutableListOf<RawFullLineExperimentData>()

  class Block {
    /** A block that is not enabled keeps its groups but takes no users. */
    var enabled: Boolean = true
    // A fraction of users, not range-checked here.
    var userFraction: Double = 1.0
    var groups: List<FullLineExperiment> = emptyList()
  }

  /**
   * Blocks are kept in the order declared, and two blocks for the same version are both kept.
   */
  internal fun add(version: String, block: Block.() -> Unit) {
    val settings = Block().apply(block)
    // A disabled block is stored with a fraction of 0.0, so it keeps its groups but takes no
    // users; e.g. userFraction 0.5 with enabled false stores 0.0.
    experiments += RawFullLineExperimentData(languageId, version, if (settings.enabled) settings.userFraction else 0.0, settings.groups)
  }

  /**
   * Returns a copy, so a list already built does not change.
   */
  fun build(): List<RawFullLineExperimentData> = experiments.toList()
}

fun experiments(languageId: String, block: FullLineExperimentsBuilder.() -> Unit): List<RawFullLineExperimentData> =
  FullLineExperimentsBuilder(languageId).apply(block).build()

/** The experiment for users of the release [version]. */
fun FullLineExperimentsBuilder.release(version: String, block: FullLineExperimentsBuilder.Block.() -> Unit) = add(version, block)

/** The experiment for users of early-access builds. */
fun FullLineExperimentsBuilder.eap(block: FullLineExperimentsBuilder.Block.() -> Unit) = add(RawFullLineExperimentData.EAP_VERSION, block)
