/*
 * Carries one context entry's type, file path and content.
 */
package com.intellij.ml.llm.completion.cloud.logs

internal class LogsContextItem (val type: String, val filepath: String, val content: String)
