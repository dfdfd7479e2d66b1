/*
 * Declares a public caret token string and a private 400-millisecond indicator debounce.
 */
package com.intellij.ml.llm.completion.cloud.inline

import kotlin.time.DurationUnit
import kotlin.time.toDuration

const val COMPLETION_MAGIC_CARET_TOKEN = "COMPLETION"

private val INDICATOR_DEBOUNCE = 400.toDuration(DurationUnit.MILLISECONDS)
