// Stand-in for the IDE's UI DSL gaps around cells and rows (unscaled pixels); the plain layout here ignores them.
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
  companion object {
    @JvmField val EMPTY: UnscaledGaps = UnscaledGaps()
  }
}

data class UnscaledGapsY(val top: Int = 0, val bottom: Int = 0) {
  companion object {
    @JvmField val EMPTY: UnscaledGapsY = UnscaledGapsY()
  }
}
