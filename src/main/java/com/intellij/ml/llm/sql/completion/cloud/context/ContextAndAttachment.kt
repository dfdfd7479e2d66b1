/*
 * Groups one completion-point snippet with a list of attachment snippets and a prompt cache
 * identity.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

data class ContextAndAttachment(
  val context: CompletionPointSnippet,
  val attachments: List<Snippet>,
  val identity: PromptCacheIdentity,
)
