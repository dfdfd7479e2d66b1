/*
 * Holds an ordered list of mock completion texts, each paired with a streaming mode, and turns
 * them into StreamingProposal objects whose data flows emit the text whole, one character at a
 * time or one line at a time, with a delay before each chunk. addMockResponse appends to the
 * shared list and clearMock empties it. mockedResponse builds new proposals from the current list
 * on each read.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.containers.nullize
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

@Service
@ApiStatus.Internal
class MLCompletionDiagnosticsMockService {

  companion object {
  fun getInstance(): MLCompletionDiagnosticsMockService =
    service()
  }

  sealed interface StreamingMode {
    val displayedName: String

    object Disabled : StreamingMode {
      override val displayedName: String = MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.streaming.mode.disabled")
    }

    data class CharByChar(val delay: Duration) : StreamingMode {
      override val displayedName: String = MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.streaming.mode.char.by.char", delay)
    }

    data class LineByLine(val delay: Duration) : StreamingMode {
      override val displayedName: String = MLCompletionMessageBundle.message("ml.completion.diagnostics.mock.streaming.mode.line.by.line", delay)
    }
  }

  /**
   * Each update swaps in a new list through the AtomicReference rather than changing a list in
   * place.
   */
  private val template = AtomicReference<List<Pair<String, StreamingMode>>>(emptyList())

  /**
   * nullize turns an empty list into null, so callers can tell that no mock is set; proposals keep
   * the order their entries were added in.
   */
  val mockedResponse: List<StreamingProposal>?
    get() = template.get().nullize()?.map { (completion, streamingMode) ->
      val data: Flow<StreamingProposal.Data> = when (streamingMode) {
        StreamingMode.Disabled -> flowOf(completion)

        is StreamingMode.CharByChar -> completion.toCharArray().iterator().asFlow()
          .map { it.toString() }
          .onEach { delay(streamingMode.delay) }

        is StreamingMode.LineByLine -> {
          val lines = completion.lines()
          if (lines.isEmpty())
            emptyFlow()
          else
            (lines.dropLast(1).map { "$it\n" } + lines.last()).asFlow().onEach { delay(streamingMode.delay) }
        }
      }.map { StreamingProposal.Data(it) }
      StreamingProposal(data)
    }

  fun addMockResponse(suggestion: String, streamingMode: StreamingMode) {
    // getAndUpdate retries the append when another thread updates the list at the same time, so
    // concurrent calls keep every entry.
    template.getAndUpdate { it + (suggestion to streamingMode) }
  }

  fun clearMock() {
    template.set(emptyList())
  }

}
