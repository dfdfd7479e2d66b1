package com.intellij.ml.inline.completion.impl.postprocessing.filter

/**
 * Rotates each Latin letter by 13 places, the format of the word lists that filters read; applying it twice gives the text back.
 */
internal fun String.rot13(): String = map { c ->
  when (c) {
    in 'a'..'z' -> 'a' + (c - 'a' + 13) % 26
    in 'A'..'Z' -> 'A' + (c - 'A' + 13) % 26
    else -> c
  }
}.joinToString("")
