/*
 * Captures details of cloud inline completion suggestions and logs each one when it is inserted or
 * dismissed after being shown. An ML completion listener, registered when the service is built,
 * fills the shared holder's context from context messages or cached proposals. The inline
 * completion listener runs a per-request cycle: a request resets the holder and marks it valid
 * only for the cloud provider, and computed elements of the first variant build up the suggestion
 * text. An insert or hide then logs that text through the collector. After a logged insert, the
 * state tracker follows the inserted text over a schedule of delays. Both listeners read and
 * replace the same mutable holder, so it only reflects the latest request.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.diagnostic.AddCachedProposals
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.addMLCompletionEventsListener
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionEventListener
import com.intellij.ml.inline.completion.impl.diagnostic.SessionMessage
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.inline.CloudInlineCompletionProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.time.Duration

@Service
internal class InlineCompletionDetailedService: Disposable {
  init {
    // The service itself is passed as the disposable, which is why it implements Disposable with
    // an empty dispose.
    addMLCompletionEventsListener(createCodeCompletionLLMCListener(), this)
  }

  /**
   * Replaced wholesale by a fresh instance on each request and after an after-insert or a logged
   * hide, rather than cleared field by field.
   */
  var holder = InlineCompletionLogsDetailsHolder()

  fun createCodeCompletionLLMCListener(): MLCompletionEventListener {
    return object : MLCompletionEventListener {
      override fun onEvent(event: MLCompletionEvent) {
        if (event !is SessionMessage) return
        when (val message = event.payload) {
          is ContextMessage -> {
            holder.contextMessage = LogContextMessage(
              message.prefix,
              message.suffix,
              message.filepath,
              message.items.map { LogsContextItem(it.type, it.filepath, it.content) }
            )
          }
          is AddCachedProposals -> {
            // Only the first cached proposal's context is read; with no proposals, or a context of
            // another type, the earlier context message is kept.
            val proposal = message.proposals.firstOrNull()
            val context = proposal?.details?.get(MLCompletionProposalsDetails.CONTEXT)
            if (context !is CloudCompletionContext) return

            holder.contextMessage = LogContextMessage(
              context.prefix.string, context.suffix.string, context.filepath.string,
              context.items.map { LogsContextItem(it.name, it.filepath, it.content) }
            )
          }
          else -> {}
        }
      }
    }
  }

  fun createInlineCompletionListener(): InlineCompletionEventAdapter {
    return object : InlineCompletionEventAdapter() {
      override fun onShow(event: InlineCompletionEventType.Show) {
        holder.wasShown = true
      }

      override fun onRequest(event: InlineCompletionEventType.Request) {
        // Resetting before the provider check means a request from any other provider leaves an
        // invalid holder, so every later handler ignores events until the next cloud request.
        holder = InlineCompletionLogsDetailsHolder()
        if (event.provider != CloudInlineCompletionProvider::class.java) return

        holder.isValid = true
        holder.requestId = event.requestId
        holder.event = event
      }

      override fun onComputed(event: InlineCompletionEventType.Computed) {
        if (!holder.isValid) return
        // Elements of other variants are dropped, so the logged text is the first variant only.
        if (event.variantIndex == 0) {
          val text = event.element.text
          holder.suggestionElements.append(text)
        }
      }

      override fun onInsert(event: InlineCompletionEventType.Insert) {
        if (!holder.isValid) return

        val requestId = holder.requestId ?: return
        val suggestedText = holder.suggestionElements.toString()
        val editor = holder.event?.request?.editor ?: return
        val context = InlineCompletionContext.getOrNull(editor) ?: return

        holder.contextStartOffset = context.startOffset()
        holder.contextEndOffset = context.endOffset()
        val start = holder.contextStartOffset ?: return
        val end = holder.contextEndOffset ?: return
        // Taking the lower offset keeps the range ordered even if the context offsets are
        // reversed, e.g. start 120 and end 100 with a 7-character suggestion logs 100 to 107.
        val startOffset = minOf(start, end)
        holder.wasLogged = InlineCompletionDetailedCollector.logSuggestion(
          editor.project, requestId,
          startOffset, startOffset + suggestedText.length,
          suggestedText, InlineCompletionUsageTracker.ShownEvents.FinishType.SELECTED
        )
        // Marking the insert stops onHide from logging the same suggestion a second time with
        // another finish type.
        holder.wasInserted = true
        holder.insertedText = suggestedText
      }

      override fun onAfterInsert(event: InlineCompletionEventType.AfterInsert) {
        if (!holder.isValid) return

        val finalSuggestion = holder.insertedText ?: return
        val insertOffset = holder.contextStartOffset ?: return
        val endOffset = holder.contextEndOffset ?: return
        val requestId = holder.requestId ?: return
        val editor = holder.event?.request?.editor ?: return
        // Tracking starts only when the collector reports the suggestion as logged; the holder is
        // reset either way.
        if (holder.wasLogged) {
          service<InlineCompletionDetailedStateTracker>()
            .track(requestId, editor, endOffset, insertOffset, finalSuggestion, durations)
        }
        holder = InlineCompletionLogsDetailsHolder()
      }

      override fun onHide(event: InlineCompletionEventType.Hide) {
        // Hides of suggestions never shown, already inserted, or from non-cloud requests are
        // skipped.
        if (!holder.wasShown || holder.wasInserted || !holder.isValid) return

        val requestId = holder.requestId ?: return
        val reason = event.finishType
        val suggestedText = holder.suggestionElements.toString()
        val editor = holder.event?.request?.editor ?: return
        val context = InlineCompletionContext.getOrNull(editor) ?: return

        holder.contextStartOffset = context.startOffset()
        holder.contextEndOffset = context.endOffset()
        val start = holder.contextStartOffset ?: return
        val end = holder.contextEndOffset ?: return
        val startOffset = minOf(start, end)
        // Unlike an insert, a hide logs an empty range at the start offset, and the finish type
        // comes from the hide event.
        holder.wasLogged = InlineCompletionDetailedCollector.logSuggestion(
          editor.project, requestId,
          startOffset, startOffset,
          suggestedText, reason
        )
        holder = InlineCompletionLogsDetailsHolder()
      }

      // A single short delay in unit tests, the regular schedule otherwise
      private val durations: List<Duration>
        get() = if (ApplicationManager.getApplication().isUnitTestMode) {
          listOf(Duration.ofMillis(100))
        }
        else {
          // Four growing delays, handed to the state tracker with the inserted text after a logged
          // insert.
          listOf(Duration.ofSeconds(10),
                 Duration.ofSeconds(30),
                 Duration.ofMinutes(1),
                 Duration.ofMinutes(5))
        }
    }
  }

  override fun dispose() = Unit
}
