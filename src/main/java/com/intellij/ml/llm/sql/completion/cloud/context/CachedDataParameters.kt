package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.psi.PsiElement

/**
 * Keeps two elements because text is modified on one copy while original file text is read from
 * the other.
 */
private class CachedDataParameters(
  val toModify: PsiElement,    // Element for text modification
  val original: PsiElement,  // Element to use when original file text is needed
  val modify: () -> Unit,  // Method to modify text
  val expand: () -> Unit,  // Method to expand cached data

  val cookie: Any,   // Cookie used to detect changes
)
