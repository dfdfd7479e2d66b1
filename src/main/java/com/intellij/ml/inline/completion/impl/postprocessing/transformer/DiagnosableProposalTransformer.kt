package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.MLCompletionProposal

/**
 * A transformer that records, for the diagnostics window, how often it ran, what it changed and how long it took.
 */
abstract class DiagnosableProposalTransformer(private val name: String) : ProposalTransformer {
  /** What a transformer did since the last report: its changes (before to after), its runs and its total time. */
  data class MapperDiagnostics(
    val name: String,
    val mappings: List<Pair<MLCompletionProposal, MLCompletionProposal>>,
    val invocations: Int,
    val totalTimeMs: Double,
  )

  private val mappings = mutableListOf<Pair<MLCompletionProposal, MLCompletionProposal>>()
  private var invocations = 0
  private var totalTimeNs = 0L

  /** Runs [mapping] for [proposal] and records the result when the suggestion changed. */
  protected fun <T : MLCompletionProposal> diagnoseMapping(proposal: T, mapping: () -> T): T {
    // The elapsed time is taken after the lock is acquired below, so it includes any wait for the
    // lock.
    val start = System.nanoTime()
    val result = mapping()
    // The mappings list is the lock for all three counters, shared with provideDiagnostics.
    synchronized(mappings) {
      totalTimeNs += System.nanoTime() - start
      invocations++
      if (result.suggestion != proposal.suggestion) mappings += proposal to result
    }
    return result
  }

  /**
   * JvmName avoids a JVM signature clash: the extension and the member overload both erase to a
   * proposal and a function.
   */
  @JvmName("diagnoseMappingOf")
  protected inline fun <reified T : MLCompletionProposal> T.diagnoseMapping(noinline mapping: () -> T): T = diagnoseMapping(this, mapping)

  /** Reports what the transformer did since the previous report and starts counting anew. */
  fun provideDiagnostics(): MapperDiagnostics = synchronized(mappings) {
    // Example: 2_500_000 ns reports 2.5 ms. The mappings are copied before clearing, so the report
    // keeps them.
    MapperDiagnostics(name, mappings.toList(), invocations, totalTimeNs / 1_000_000.0).also {
      mappings.clear()
      invocations = 0
      totalTimeNs = 0
    }
  }
}
