// Stand-in for the IDE's PairProcessor.
package com.intellij.util

fun interface PairProcessor<S, T> {
  fun process(s: S, t: T): Boolean

  companion object {
    @JvmStatic fun <S, T> alwaysTrue(): PairProcessor<S, T> = PairProcessor { _, _ -> true }
  }
}
