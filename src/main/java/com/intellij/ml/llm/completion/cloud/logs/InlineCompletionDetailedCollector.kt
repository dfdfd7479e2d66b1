/*
 * Records detailed inline-completion telemetry in the "LLMC" event log group. It logs a
 * session-finished event with the inserted text, prefix, suffix, file data and context items, and
 * a follow-up event for how an inserted suggestion changes. logSuggestion reads the current
 * context from the application-level InlineCompletionDetailedService holder and decides by
 * request-id sampling and a content-hash cache whether to log. After logging, it stores each
 * item's content hash in that cache. While every item's hash is cached, later events send context
 * items as hashes without content.
 */
package com.intellij.ml.llm.completion.cloud.logs

import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.StatisticsEventLoggerProvider
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectListEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.ml.llm.core.statistics.llmc.RequestPrivateData
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.time.Duration
import kotlin.math.abs

@Suppress("HardCodedStringLiteral")
object InlineCompletionDetailedCollector : CounterUsagesCollector() {

  private val EP_NAME = ExtensionPointName.create<StatisticsEventLoggerProvider>("com.intellij.statistic.eventLog.eventLoggerProvider")
  /**
   * Resolved on first use: the first registered logger provider whose recorderId is "LLMC", or
   * null if none exists.
   */
  private val llmcRecorder = lazy {
    EP_NAME.extensionList.firstOrNull { it.recorderId == "LLMC" }
  }

  /**
   * Sampling share in percent, read from the recorder's options, falling back to 50 when the
   * recorder or option is absent.
   */
  private fun getFullLogShare() = llmcRecorder.value?.recorderOptionsProvider?.getIntOption(
    "detailed_inline_completion_share"
  ) ?: 50

  private val group = EventLogGroup(
    "llmc.inline.completion",
    2,
    "LLMC",
    "Detailed logs of code completions with inserted text and context"
  )

  /**
   * Keys are content hashCodes and values are a placeholder 1, so only key presence matters; holds
   * up to 1000 entries, each expiring five minutes after its last access.
   */
  private val contextItemCache = Caffeine.newBuilder().maximumSize(1000).expireAfterAccess(Duration.ofMinutes(5)).build<Int, Int>()

  private val REQUEST_ID = EventFields.AnonymizedId

  private val FINISH_TYPE =
    EventFields.Enum<InlineCompletionUsageTracker.ShownEvents.FinishType>("finish_type")
  private val INSERTED_TEXT = RequestPrivateData("insertedText")
  private val PREFIX = RequestPrivateData("prefix")
  private val SUFFIX = RequestPrivateData("suffix")
  private val OFFSET_START = EventFields.Int("offsetStart")
  private val OFFSET_END = EventFields.Int("offsetEnd")
  private val FILE_NAME = RequestPrivateData("filename")
  private val FILE_EXTENSION = RequestPrivateData("extension")
  private val CONTEXT_ITEM_TYPE = RequestPrivateData("type")
  private val CONTEXT_ITEM_FILEPATH = RequestPrivateData("filepath")
  private val CONTEXT_ITEM_CONTENT = RequestPrivateData("content")
  private val CONTEXT_ITEM_CONTENT_HASH = EventFields.Int("content_hash")

  private val CONTEXT_ITEMS = ObjectListEventField(
    "items",
    CONTEXT_ITEM_TYPE, CONTEXT_ITEM_FILEPATH, CONTEXT_ITEM_CONTENT, CONTEXT_ITEM_CONTENT_HASH
  )

  private val suggestionInserted = group.registerVarargEvent(
    "session.finished",
    "Code completion session finished",
    REQUEST_ID,
    FINISH_TYPE,
    OFFSET_START,
    OFFSET_END,
    INSERTED_TEXT,
    PREFIX,
    SUFFIX,
    FILE_NAME,
    FILE_EXTENSION,
    CONTEXT_ITEMS
  )

  private val insertedSuggestionState = group.registerVarargEvent(
    "suggestion.inserted.state",
    "This event tracks how the previously inserted suggestion changes over time",
    REQUEST_ID,
    EventFields.DurationMs,
    OFFSET_START,
    OFFSET_END,
    INSERTED_TEXT
  )

  internal fun logSuggestion(
    project: Project?,
    requestId: Long,
    offsetStart: Int,
    offsetEnd: Int,
    insertedText: String,
    finishType: InlineCompletionUsageTracker.ShownEvents.FinishType
  ): Boolean {
    val holder =
      service<InlineCompletionDetailedService>().holder
    val contextMessage = holder.contextMessage
    val prefix = contextMessage?.prefix
    val suffix = contextMessage?.suffix
    // Text after the last dot, e.g. "src/Main.kt" gives "kt"; a path without a dot gives "", and a
    // null path or context gives null.
    val fileExtension = contextMessage?.filepath?.substringAfterLast(".", "")
    val items = contextMessage?.items
    // False for null or empty items; otherwise true when at least one item's hash is uncached.
    // getIfPresent counts as an access, renewing each found entry's expiry.
    val anyNew = !items.isNullOrEmpty() && items.any { contextItemCache.getIfPresent(it.content.hashCode()) == null }
    // For example, requestId -1234 gives 34, which is logged under the default share of 50, while
    // 1299 gives 99 and is not.
    val shouldBeLogged = (abs(requestId) % 100) <= getFullLogShare()
    // Requests outside the sampled share are skipped only when they carry uncached attachments and the cache is in use
    if (!shouldBeLogged && anyNew && contextItemCache.estimatedSize() > 0) return false

    suggestionInserted.log(
      project,
      REQUEST_ID with requestId.toString(),
      FINISH_TYPE with finishType,
      OFFSET_START with offsetStart,
      OFFSET_END with offsetEnd,
      INSERTED_TEXT with insertedText,
      PREFIX with prefix,
      SUFFIX with suffix,
      FILE_NAME with contextMessage?.filepath,
      FILE_EXTENSION with fileExtension,
      CONTEXT_ITEMS with (items?.map {
        // If even one item is new, every item carries its full content; otherwise all items send
        // only type, path and hash.
        if (anyNew) {
          ObjectEventData(
            CONTEXT_ITEM_TYPE with (it.type),
            CONTEXT_ITEM_FILEPATH with (it.filepath),
            CONTEXT_ITEM_CONTENT with (it.content),
            CONTEXT_ITEM_CONTENT_HASH with (it.content.hashCode())
          )
        } else {
          ObjectEventData(
            CONTEXT_ITEM_TYPE with (it.type),
            CONTEXT_ITEM_FILEPATH with (it.filepath),
            CONTEXT_ITEM_CONTENT_HASH with (it.content.hashCode())
          )
        }
      } ?: emptyList())
    )
    // Caching happens only after a logged event, so a skipped request never marks its contents as
    // known.
    items?.let {
      contextItemCache.putAll(
        it.associate { i -> i.content.hashCode() to 1 })
    }
    return true
  }

  /**
   * Logged without sampling, cache checks or a project.
   */
  internal fun logSuggestionInsertedState(
    requestId: Long,
    duration: Long,
    offsetStart: Int,
    offsetEnd: Int,
    insertedText: String
  ) {
    insertedSuggestionState.log(
      REQUEST_ID with requestId.toString(),
      EventFields.DurationMs with duration,
      OFFSET_START with offsetStart,
      OFFSET_END with offsetEnd,
      INSERTED_TEXT with insertedText
    )
  }

  /**
   * Exposes the group so the usage-collector framework can register both events.
   */
  override fun getGroup(): EventLogGroup = group
}
