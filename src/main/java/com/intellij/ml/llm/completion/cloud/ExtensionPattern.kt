package com.intellij.ml.llm.completion.cloud

/**
 * Reads a user's list of file extensions such as "txt; *.md, .json": entries are separated by semicolons,
 * commas or spaces, and a leading "*." or "." is dropped.
 */
fun fromExtensionPattern(pattern: String): List<String> =
  pattern.split(';', ',', ' ', '\t', '\n')
    .map { it.trim().removePrefix("*").removePrefix(".") }
    .filter { it.isNotEmpty() }
