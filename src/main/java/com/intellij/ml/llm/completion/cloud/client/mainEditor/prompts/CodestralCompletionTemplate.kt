/*
 * Marker strings for a prefix/suffix fill-in-the-middle prompt and context-file headers.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts

private const val PREFIX = "[PREFIX]"

private const val SUFFIX = "[SUFFIX]"

private const val CONTEXT = "+++++ "
