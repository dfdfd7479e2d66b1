/*
 * Follows an accepted inline suggestion through later edits with a range marker and, after each
 * given delay, logs the text the marker then covers; all delays run in parallel, and the marker is
 * disposed only after every one finishes.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration

@Service
class InlineCompletionDetailedStateTracker(private val cs: CoroutineScope) {
  // Logs what remains of the inserted suggestion once each of the given durations has passed.
  internal fun track(
    requestId: Long,
    editor: Editor,
    initialOffset: Int,
    insertOffset: Int,
    finalSuggestion: String,
    durations: List<Duration>,
  ) {
    // Taking the smaller offset keeps the range ordered when insertion happened before the initial
    // offset.
    val actualInitialOffset = minOf(initialOffset, insertOffset)
    // The text typed between the two offsets is prepended to the suggestion; for example, offsets
    // 10 and 13 add three characters.
    val suggestion = editor.document.getText(TextRange(actualInitialOffset, insertOffset)) + finalSuggestion
    // The end is clamped to the document length so the marker never extends past the text.
    val rangeMarker = editor.document.createRangeMarker(actualInitialOffset, minOf(actualInitialOffset + suggestion.length,
                                                                                   editor.document.textLength))
    cs.launch {
      // Waits for every delayed snapshot before the marker is disposed below.
      coroutineScope {
        for (duration in durations) {
          launch {
            delay(duration.toMillis())
            readAction {
              if (!editor.isDisposed) {
                // An invalidated marker yields empty text, which is then not logged.
                val resultText = if (rangeMarker.isValid) rangeMarker.document.getText(rangeMarker.textRange) else ""
                if (resultText.isNotEmpty()) {
                  InlineCompletionDetailedCollector.logSuggestionInsertedState(
                    requestId,
                    duration.toMillis(),
                    rangeMarker.startOffset,
                    rangeMarker.endOffset,
                    resultText
                  )
                }
              }
            }
          }
        }
      }
      rangeMarker.dispose()
    }
  }
}
