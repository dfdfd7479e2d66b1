package org.jetbrains.completion.full.line.experiments

/**
 * The experiment groups that every language's connector may put its users in.
 */
object CommonExperiments {
  /** Outside any experiment: the language's own settings. */
  object NoExperiment : FullLineExperiment {
    /**
     * The fetcher reports these ids as group numbers, so each group needs its own id.
     */
    override val id: Int = 0
  }

  /** The control group: the language's own settings, counted as a group of the experiment. */
  object DefaultControl : FullLineExperiment {
    override val id: Int = 1
  }

  /** Completion by the local model switched on. */
  object FullLineLlama : FullLineExperiment {
    override val id: Int = 2
    /**
     * The only common group that sets fullLineEnabled; the others keep the default of null.
     */
    override val fullLineEnabled: Boolean = true
  }
}
