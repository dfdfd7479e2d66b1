package com.intellij.ml.llm.completion.cloud.client

import com.intellij.ml.inline.completion.impl.StreamingProposal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.concurrent.atomic.AtomicBoolean

object CompletionStreamingUtils {
  /**
   * Regroups text chunks as they arrive so that no piece crosses a line break: every finished line is sent as
   * a [StreamingParts.Line], text after the last line break as a [StreamingParts.Part].
   */
  fun chunkByParts(flow: Flow<String>): Flow<StreamingParts> = flow {
    // Chunks are cut on their own; a line split across two chunks arrives as a Part and then a
    // Line.
    flow.collect { chunk ->
      var start = 0
      while (start < chunk.length) {
        // Example: "ab\ncd" gives Line("ab\n") then Part("cd"); an empty chunk gives nothing.
        val newline = chunk.indexOf('\n', start)
        if (newline < 0) {
          emit(StreamingParts.Part(chunk.substring(start)))
          break
        }
        // The line break stays in the Line, so joining all pieces gives back the stream exactly.
        emit(StreamingParts.Line(chunk.substring(start, newline + 1)))
        start = newline + 1
      }
    }
  }

  /**
   * Sends the completion in two pieces: the first line that holds text, as soon as it is complete (or the
   * stream ends), then, when [withRest] is set, everything after it as one piece. The pieces joined give the
   * streamed text without its last line break.
   */
  fun chunkToFirstAndRest(flow: Flow<StreamingParts>, withRest: Boolean): Flow<StreamingProposal.Data> = flow {
    // Leading blank lines stay in `first` until a line with text completes it.
    val first = StringBuilder()
    val rest = StringBuilder()
    // Once the first line is sent, every later part goes to `rest` as it stands.
    var firstSent = false
    flow.collect { part ->
      if (firstSent) {
        rest.append(part.content)
      }
      else {
        first.append(part.content)
        if (part is StreamingParts.Line && first.isNotBlank()) {
          // Only one trailing line break is removed; blank lines before the text stay.
          emit(StreamingProposal.Data(first.removeSuffix("\n").toString()))
          firstSent = true
          // Puts back the line break removed from `first`, so first plus rest rejoins the text.
          rest.append("\n")
        }
      }
    }
    // A stream with no line break, or whose last line never ended, still sends its first line at
    // the end.
    if (!firstSent && first.isNotBlank()) emit(StreamingProposal.Data(first.trimEnd('\n').toString()))
    // Example: "a\nb\n" sends "a", then "\nb"; a rest of only blank lines is not sent.
    if (withRest && rest.isNotBlank()) emit(StreamingProposal.Data(rest.trimEnd('\n').toString()))
  }

  /**
   * A response stream may be read only once: a second collection fails instead of sending the request again.
   */
  fun <T> assertCollectedOnce(flow: Flow<T>): Flow<T> {
    // The flag belongs to the returned flow, so a second collection fails even when the two run at
    // once.
    val collected = AtomicBoolean(false)
    return flow {
      // Throws IllegalStateException before the source flow is touched.
      check(collected.compareAndSet(false, true)) { "The response stream is collected a second time" }
      flow.collect { emit(it) }
    }
  }

  /**
   * The extension compiles to assertCollectedOnce(Flow), the same JVM signature as the function
   * above.
   */
  @JvmName("assertCollectedOnceExtension")
  fun <T> Flow<T>.assertCollectedOnce(): Flow<T> = assertCollectedOnce(this)
}
