package org.jetbrains.completion.full.line.language

/**
 * Whether the model's context is enlarged with code retrieved from the project, and how.
 */
data class RAGSettings(
  val enabled: Boolean,
  val useDeduplication: Boolean = false,
  val useInMultiline: Boolean = false,
  val lookForBreadcrumbs: Boolean = false,
  val useLocalIndex: Boolean = false,
  val enabledByDefault: Boolean = false,
  val useCache: Boolean = false,
  val useCompletionContext: Boolean = false,
)
