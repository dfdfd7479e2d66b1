/*
 * Event payload that carries the prompt text composed for a next-edit request.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditPromptComposed(val prompt: String) : NextEditSessionMessagePayload
