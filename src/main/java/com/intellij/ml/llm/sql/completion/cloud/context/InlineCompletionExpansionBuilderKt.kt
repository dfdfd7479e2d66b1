/*
 * Shared logger, cached-value key and placeholder marker used by the expansion builder.
 */
@file:JvmName("InlineCompletionExpansionBuilderKt")

package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.psi.util.ParameterizedCachedValue

internal val logger = Logger.getInstance(InlineCompletionExpansionBuilder::class.java)

internal val LLM_CONTEXT_PSI_SUBSTITUTION: Key<ParameterizedCachedValue<CachedData, CachedDataParameters>> = Key.create("LLM_CONTEXT_PSI_SUBSTITUTION")

/**
 * Attribute set to true on the text fragment holding the completion placeholder.
 */
val PLACEHOLDER = Key.create<Boolean>("PLACEHOLDER")
