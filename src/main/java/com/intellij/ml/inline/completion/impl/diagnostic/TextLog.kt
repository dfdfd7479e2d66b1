/*
 * Turns completion diagnostic events into timestamped, human-readable TextMessage entries. The
 * public converter passes existing text messages through unchanged, sends session and next-edit
 * payloads to their private formatters, and maps any other event to null. Each formatter picks a
 * string per payload subtype, then stamps it with the current wall-clock time and a feature type,
 * Completion or NextEdit. Helpers format filter results and per-proposal details.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.AnalyzedMLCompletionProposal
import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter

/**
 * Converts this `MLCompletionEvent` to a new `TextMessage` if possible.
 * Otherwise, return null
 */
fun MLCompletionEvent.toTextMessage(): TextMessage? {
  // A TextMessage is returned as the same object. Next-edit payloads always yield a message, while
  // session payloads may yield null.
  return when (this) {
    is TextMessage -> this

    is SessionMessage -> payload.toTextMessage()
    is NextEditSessionMessage -> payload.toTextMessage()

    else -> null
  }
}

/**
 * Returns null for cache and filter-model-input payloads, and for filter results where no proposal
 * was rejected. Grouped and Mappings instead produce an empty string when nothing changed, so a
 * message is still created for them.
 */
private fun SessionMessagePayload.toTextMessage() : TextMessage? {
  val text = when (this) {
    is ContextMessage -> "Context assembled in ${timeToAssemble.inWholeMilliseconds}ms"
    is TriggerModelInferred -> "Trigger model (state=${response}), took ${duration}"
    is FilterModelMessage -> "Filter model (state=${state}) for ${proposal.suggestion} executed with $response. Should pass=${pass}, took ${duration.inWholeMilliseconds}ms"
    is FilteredAnalyzed -> filterDescription(items)
    is FilteredRaw -> filterDescription(items)
    is AnalyzedFilteringCompleted -> "Analyzed filtering took ${duration.inWholeMilliseconds}ms"
    is RawFilteringCompleted -> "Raw filtering took ${duration.inWholeMilliseconds}ms"
    is Grouped -> buildString {
      // This local shadows the payload's groups property and keeps only entries whose list size is
      // not one. For example, a: [a] is skipped, while a: [a, b] prints "a <- [a, b]".
      val groups = groups.filter { it.value.size != 1 }
      if (groups.isNotEmpty()) {
        append("Some elements were grouped").appendLine()
        for ((to, from) in groups) {
          append("\t${to.suggestion} <- ${from.map { it.suggestion }}").appendLine()
        }
      }
    }
    is Mapper -> {
      val name = mapperDiagnostics.name
      // Formats with three decimals using the default locale, so 1.23456 becomes "1.235".
      val time = "%.3f".format(mapperDiagnostics.totalTimeMs)
      val number = mapperDiagnostics.mappings.size
      val invocations = mapperDiagnostics.invocations
      "Mapper '$name' took ${time}ms and transformed $number out of $invocations variants"
    }
    is Mappings -> buildString {
      // Pairs proposals by position, and zip stops at the shorter list. Only pairs whose
      // suggestion text differs are kept.
      val filtered = before.zip(after).filter { it.first.suggestion != it.second.suggestion }
      if (filtered.isNotEmpty()) {
        // Pads the left column to the longest original suggestion so the arrows line up. With "ab"
        // and "abcd", "ab" becomes "ab  " before " -> ".
        val maxLen = filtered.maxOf { it.first.suggestion.length }
        append("Some elements were transformed due to Mapping").appendLine()
        for ((from, to) in filtered) {
          append("\t${from.suggestion.padEnd(maxLen)} -> ${to.suggestion}").appendLine()
        }
      }
    }

    is CompletionInvoked -> "Completion invoked"
    is ModelInferred -> "Model inferred with generation_id $generationId in ${duration.inWholeMilliseconds}ms"
    is ClientSelected -> "Client selected $name"
    is Analyzed -> "Analyzing for all ${proposals.size} suggestions took ${duration}ms"
    is TriggerModelBypassed -> "Trigger model was bypassed due to $reason"
    is PipelineStartsWith -> buildString {
      append("Got ${proposals.size} raw ML proposals").appendLine()
      // This requires a non-empty proposals list, because maxOf throws on an empty collection.
      val maxLen = proposals.maxOf { it.suggestion.length }
      for (proposal in proposals) {
        append("\t${proposal.suggestion.padEnd(maxLen)} [${proposal.describe()}]").appendLine()
      }
    }

    is ResultProposals -> {
      "Result proposals:\n" + proposals.joinToString("\n") { it.suggestion }
    }
    is SilentCompletion -> "Silent completion"
    is SkipReason -> "Skip due to $reason"
    is IncompatibleUxMode -> "Cannot show a completion because of incompatible UX mode"
    is MultilineApplicability -> "Multi-line can be requested: $result"
    is IsComment -> "The completion is in a comment"
    is CaretCustomLanguage -> "Caret custom language is $language"
    is JsonSchemaLength -> "Length of JSON schema used in enricher: $schemaLength"

    is AddCachedProposals -> null
    is ProposalForFilterModel -> null
  }

  // Stops here when the payload has nothing to report, so no TextMessage is built for it.
  text ?: return null
  // The timestamp is taken when the event is converted, not when it happened.
  return TextMessage(text, System.currentTimeMillis(), MLCompletionLogger.FeatureType.Completion)
}

/**
 * Keeps only proposals that at least one filter rejected and shows just the first filter for each.
 * For example, x: [], y: [f1, f2] gives "Some elements were filtered:\ny <- f1". The function
 * returns null when no proposal was rejected.
 */
private fun <T: MLCompletionProposal> filterDescription(items: Map<T, List<ProposalFilter>>) : String? {
  val filters = items.filter { it.value.isNotEmpty() }
  if (filters.isNotEmpty()) {
    return filters.entries.joinToString(separator = "\n", prefix = "Some elements were filtered:\n") {
      "${it.key.suggestion} <- ${it.value.first()}"
    }
  }

  return null
}

private fun RawMLCompletionProposal.describe(): String {
  return buildString {
    append("score: $score")
  }
}

private fun AnalyzedMLCompletionProposal.describe(): String {
  return buildString {
    append("correctness: $correctnessState")
    append(", suffix: ${suffix.presentation}")
  }
}

/**
 * Every next-edit payload maps to text, so unlike the session formatter this one never returns
 * null.
 */
private fun NextEditSessionMessagePayload.toTextMessage(): TextMessage {
  val text = when (this) {
    is NextEditTriggered -> "Triggered by $trigger"
    is NextEditProviderSelected -> "Provider selected $providerId"
    is NextEditContextComposed -> "Context composed"
    is NextEditPromptComposed -> "Prompt composed"
    is NextEditModelResponse -> "Model response received"
    is NextEditTargetFile -> "Target set to ${after}"
    is NextEditComputed ->
      "Computed ${diffs} diffs, total insert length: $totalInsertLength, total delete length: ${totalDeleteLength}"
    is NextEditJumpShown -> "Jump shown"
    is NextEditJumpAccepted -> "Jump accepted to the next diff"
    is NextEditDiffShown -> "Diff shown: startOffset=${startOffset}, endOffset=${endOffset}"
    is NextEditDiffAccepted -> "Diff accepted: ${chunkIndex + 1} out of $chunksTotal, (${insertedLength}) inserted, (${deletedLength}) deleted"
    is NextEditSessionFinished -> "Session finished: $finishType"
    is NextEditSessionInvalidState -> "Error! Session is invalid: $message"
  }
  return TextMessage(text, System.currentTimeMillis(), MLCompletionLogger.FeatureType.NextEdit)
}
