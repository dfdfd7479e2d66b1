package com.intellij.ml.inline.completion.impl.diagnostic

import kotlinx.coroutines.delay

// Waits for the char-by-char streaming delay before each emitted chunk.
internal class MLCompletionDiagnosticsMockServiceMockedResponseDataClosure1x2(
  private val streamingMode: MLCompletionDiagnosticsMockService.StreamingMode,
) : suspend (String) -> Unit {
  override suspend fun invoke(value: String) {
    // The cast throws ClassCastException unless the mode is CharByChar, so this closure must be
    // built only for that mode; the chunk value is ignored.
    delay((streamingMode as MLCompletionDiagnosticsMockService.StreamingMode.CharByChar).delay)
  }
}
