// Stand-in for the IDE's console filter: finds hyperlinks and highlighting in a console line.
package com.intellij.execution.filters

fun interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  class Result(val highlightStartOffset: Int, val highlightEndOffset: Int)
}
