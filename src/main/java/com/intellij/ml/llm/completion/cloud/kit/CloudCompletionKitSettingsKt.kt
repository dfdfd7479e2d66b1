package com.intellij.ml.llm.completion.cloud.kit

/**
 * Applies [block] to this string, or returns null if the string is blank.
 */
internal fun <R> String.letNotBlank(block: (String) -> R): R? {
    // A string of only whitespace counts as blank, so block is never called for it and the result
    // is null.
    return takeIf { it.isNotBlank() }?.let(block)
}
