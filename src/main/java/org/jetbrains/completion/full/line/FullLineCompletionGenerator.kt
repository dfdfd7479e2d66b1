package org.jetbrains.completion.full.line

/** A running generator of a local model, such as its native server process. */
interface FullLineCompletionGenerator {
  /**
   * Whether the generator still runs, for example whether its process has not exited.
   */
  val isAlive: Boolean

  fun shutdown()
}
