/*
 * Pairs a text string with its language as one immutable value.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.nlp.langs.Language

data class CloudTextCompletionData(val string: String, val language: Language)
