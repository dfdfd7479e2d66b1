/*
 * Collects diagnostics for one next-edit suggestion session. Each on* call updates atomic
 * counters, timestamps and flags, and when the dispatcher has listeners it fires a payload tagged
 * with the session's random requestId. Callers are expected to go from trigger and provider
 * selection through context and client response to diff computation, then show and accept calls,
 * and finally onSessionFinished, which gathers all state into one summary. Visible time is
 * measured by opening an interval on show and closing it on accept, suppression or finish, so
 * suppressed periods are left out. Calls made in the wrong order do not throw: checkValidity
 * reports them and marks the session invalid.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.lang.Language
import java.time.Clock
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.time.Duration
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

/**
 * Instances come only from of(). The two-argument overload lets tests pass a fixed Clock so that
 * durations are predictable.
 */
@ApiStatus.Internal
class NextEditSessionEventsReporter private constructor(
  private val language: Language,
  private val clock: Clock,
) {
  /**
   * Drawn at random for each reporter so that messages from different sessions can be told apart.
   */
  private val requestId: Long = Random.nextLong()
  /**
   * Session start in epoch millis. Both timeToShow and sessionDuration are measured from this
   * value.
   */
  private val created: Long = clock.millis()
  /**
   * Set once, on the first jump or diff shown. For example, created at 1000 and first diff shown
   * at 1250 gives 250. It stays null if nothing was shown.
   */
  private val timeToShow = AtomicReference<Long?>(null)
  /**
   * Start of the currently open visible interval, or null when no interval is open.
   */
  private val shownAt = AtomicReference<Long?>(null)
  private val shownDuration = AtomicReference(0L)

  private val suppressedDurationByInline = AtomicReference(0L)
  private val suppressedDurationByLookup = AtomicReference(0L)
  /**
   * Non-null while that suppression is active. If either one is set, the suggestion counts as not
   * visible.
   */
  private val suppressedStartTimeByInline = AtomicReference<Long?>(null)
  private val suppressedStartTimeByLookup = AtomicReference<Long?>(null)

  /**
   * totalDiffs is the upper bound that the shown and accepted counts are checked against.
   */
  private val totalDiffs = AtomicInteger(0)
  private val shownDiffs = AtomicInteger(0)
  /**
   * Summed from accepted diffs only, whereas the total* pair holds the computed values for all
   * diffs.
   */
  private val insertedLength = AtomicInteger(0)
  private val deletedLength = AtomicInteger(0)
  private val totalInsertLength = AtomicInteger(0)
  private val totalDeleteLength = AtomicInteger(0)
  private val acceptedDiffs = AtomicInteger(0)

  private val shownJumps = AtomicInteger(0)
  private val acceptedJumps = AtomicInteger(0)

  private val filterReason = AtomicReference<String?>(null)

  /**
   * Keep a repeated show report from being counted twice. They are cleared on acceptance so that
   * the next jump or diff is counted.
   */
  private val jumpShown = AtomicBoolean(false)
  private val diffShown = AtomicBoolean(false)

  private val triggerReason = AtomicReference<NextEditTriggerReason>(NextEditTriggerReason.UNKNOWN)
  private val providerId = AtomicReference<String?>(null)
  private val performanceMetrics = NextEditProviderPerformanceMetrics()

  /**
   * Once a validity check fails this stays true, and the value is reported in the summary.
   */
  private val invalid = AtomicBoolean(false)

  private val acceptedDiffsContents: MutableList<NextEditDiffContent> = ArrayList<NextEditDiffContent>()

  private val requestContextJson = AtomicReference<String?>(null)
  private val rawModelOutput = AtomicReference<String?>(null)

  companion object {
    fun of(language: Language): NextEditSessionEventsReporter = NextEditSessionEventsReporter(language, Clock.systemUTC())

    @TestOnly
    fun of(language: Language, clock: Clock): NextEditSessionEventsReporter = NextEditSessionEventsReporter(language, clock)
  }

  /**
   * Returns before building a message when the dispatcher reports no listeners.
   */
  private fun fire(nextEditSessionMessage: NextEditSessionMessagePayload) {
    if (!dispatcher.hasListeners()) return
    val listener = dispatcher.multicaster
    listener.onEvent(NextEditSessionMessage(requestId, nextEditSessionMessage))
  }

  fun onTriggered(trigger: NextEditTriggerReason) {
    triggerReason.set(trigger)
    fire(NextEditTriggered(trigger))
  }

  /**
   * Clears the provider and metrics so that a new provider attempt can select again without
   * failing the already-set check in onProviderSelected.
   */
  fun onProviderStarting() {
    providerId.set(null)
    performanceMetrics.reset()
  }

  fun onProviderSelected(providerId: String) {
    checkValidity(this.providerId.get() == null) {
      "Provider is already set: was ${this.providerId.get()}, new $providerId"
    }
    this.providerId.set(providerId)
    fire(NextEditProviderSelected(providerId))
  }

  fun onContextComposed(prompt: String) {
    requestContextJson.set(prompt)
    fire(NextEditContextComposed(prompt))
  }

  /**
   * Stored as whole milliseconds, so sub-millisecond parts are dropped: 1.9 ms becomes 1.
   */
  fun setRequestWaitingTime(requestWaitingTime: Duration) {
    performanceMetrics.requestWaitingTime.set(requestWaitingTime.inWholeMilliseconds)
  }

  fun setContextCollectionTime(contextCollectionTime: Duration) {
    performanceMetrics.contextCollectionTime.set(contextCollectionTime.inWholeMilliseconds)
  }

  fun setClientExecutionTime(clientExecutionTime: Duration) {
    performanceMetrics.clientExecutionTime.set(clientExecutionTime.inWholeMilliseconds)
  }

  fun setIterationFilterTime(iterationFilterTime: Duration) {
    performanceMetrics.iterationFilterTime.set(iterationFilterTime.inWholeMilliseconds)
  }

  fun onPromptComposed(prompt: String) {
    fire(NextEditPromptComposed(prompt))
  }

  fun onClientResponse(string: String) {
    rawModelOutput.set(string)
    fire(NextEditModelResponse(string))
  }

  fun onTargetFile(before: String, after: String) {
    fire(NextEditTargetFile(before, after))
  }

  /**
   * Must run before any show or accept call, because those compare their counts against
   * totalDiffs.
   */
  fun onDiffComputed(diffsCount: Int, totalInsertLength: Int, totalDeleteLength: Int) {
    this.totalInsertLength.set(totalInsertLength)
    this.totalDeleteLength.set(totalDeleteLength)
    this.totalDiffs.set(diffsCount)
    fire(NextEditComputed(diffsCount, totalInsertLength, totalDeleteLength))
  }

  /**
   * Only a call made while jumpShown is false is counted and fired. tryStartShowTime keeps an
   * interval that is already open.
   */
  fun onJumpShown() {
    if (timeToShow.get() == null) {
      timeToShow.set(clock.millis() - created)
    }
    tryStartShowTime()
    if (!jumpShown.get()) {
      shownJumps.incrementAndGet()
      fire(NextEditJumpShown)
      jumpShown.set(true)
    }
  }

  /**
   * Closes the visible interval before counting, then clears jumpShown so that a following jump is
   * counted again.
   */
  fun onJumpAccepted() {
    checkValidity(jumpShown.get()) { "Accepted jump was not shown" }
    tryIncrementShowDuration()
    acceptedJumps.incrementAndGet()
    fire(NextEditJumpAccepted)
    jumpShown.set(false)
  }

  /**
   * The offsets are only passed in the fired event and are not stored.
   */
  fun onDiffShown(startOffset: Int, endOffset: Int) {
    if (timeToShow.get() == null) {
      timeToShow.set(clock.millis() - created)
    }
    tryStartShowTime()
    if (!diffShown.get()) {
      shownDiffs.incrementAndGet()
      // For example, with totalDiffs 2, a third newly shown diff marks the session invalid but is
      // still counted and fired.
      checkValidity(shownDiffs.get() <= totalDiffs.get()) {
        "Shown more diffs than total"
      }
      fire(NextEditDiffShown(startOffset, endOffset))
      diffShown.set(true)
    }
  }

  /**
   * Records the diff's text and offsets for the summary and adds its lengths to the accepted
   * totals. Clearing both show flags makes the next diff or jump count as new.
   */
  fun onDiffAccepted(
    diffIndex: Int,
    startOffset1: Int,
    endOffset1: Int,
    startOffset2: Int,
    endOffset2: Int,
    insertedLength: Int,
    deletedLength: Int,
    oldText: String,
    newText: String,
  ) {
    acceptedDiffs.incrementAndGet()
    checkValidity(acceptedDiffs.get() <= totalDiffs.get()) {
      "Accepted more diffs than total"
    }
    checkValidity(diffShown.get()) {
      "Accepted diff was not shown"
    }
    tryIncrementShowDuration()
    acceptedDiffsContents.add(NextEditDiffContent(oldText, newText, startOffset1, endOffset1, startOffset2, endOffset2))
    fire(
      NextEditDiffAccepted(
        diffIndex,
        totalDiffs.get(),
        startOffset1,
        endOffset1,
        startOffset2,
        endOffset2,
        insertedLength,
        deletedLength,
      )
    )
    this.insertedLength.addAndGet(insertedLength)
    this.deletedLength.addAndGet(deletedLength)
    diffShown.set(false)
    jumpShown.set(false)
  }

  /**
   * Closes any open visible interval first so that time up to now is included. For example,
   * created at 1000 and finished at 6000 gives a sessionDuration of 5000.
   */
  fun onSessionFinished(finishType: NextEditSessionFinishType) {
    tryIncrementShowDuration()
    fire(
      NextEditSessionFinished(
        language,
        triggerReason.get(),
        providerId.get(),
        finishType,
        filterReason.get(),
        acceptedDiffs.get(),
        shownDiffs.get(),
        totalDiffs.get(),
        acceptedJumps.get(),
        shownJumps.get(),
        timeToShow.get(),
        shownDuration.get(),
        suppressedDurationByInline.get(),
        suppressedDurationByLookup.get(),
        NextEditPerformanceMetrics(
          requestWaitingTime = performanceMetrics.requestWaitingTime.get(),
          contextCollectionTime = performanceMetrics.contextCollectionTime.get(),
          clientExecutionTime = performanceMetrics.clientExecutionTime.get(),
          iterationFilterTime = performanceMetrics.iterationFilterTime.get(),
          sessionDuration = clock.millis() - created,
        ),
        invalid.get(),
        insertedLength.get(),
        deletedLength.get(),
        totalInsertLength.get(),
        totalDeleteLength.get(),
        acceptedDiffsContents,
        requestContextJson.get(),
        rawModelOutput.get(),
      )
    )
  }

  private fun isVisible() = suppressedStartTimeByInline.get() == null && suppressedStartTimeByLookup.get() == null

  /**
   * compareAndSet keeps the start of an interval that is already open instead of resetting it on a
   * repeated show.
   */
  private fun tryStartShowTime() {
    if (!isVisible()) return
    shownAt.compareAndSet(null, clock.millis())
  }

  /**
   * Adds now minus shownAt, then clears shownAt. For example, shown at 2000 and suppressed at 2300
   * adds 300. Nothing is added while suppressed, because the interval was closed when suppression
   * began.
   */
  private fun tryIncrementShowDuration() {
    if (shownAt.get() != null && isVisible()) {
      shownDuration.set(shownDuration.get() + clock.millis() - shownAt.get()!!)
      shownAt.set(null)
    }
  }

  /**
   * A failed condition fires an invalid-state event with the lazily built message and marks the
   * session invalid. The caller then continues.
   */
  private fun checkValidity(condition: Boolean, lazyMessage: () -> String) {
    if (!condition) {
      fire(NextEditSessionInvalidState(lazyMessage()))
      invalid.set(true)
    }
  }

  /**
   * Closes the visible interval before suppression starts, so suppressed time is not counted as
   * shown.
   */
  fun onSuppressedByInline() {
    tryIncrementShowDuration()
    suppressedStartTimeByInline.set(clock.millis())
  }

  fun onSuppressedByLookup() {
    tryIncrementShowDuration()
    suppressedStartTimeByLookup.set(clock.millis())
  }

  /**
   * Adds the suppression span to the inline total, then reopens the visible interval only if
   * lookup suppression is not also active.
   */
  fun onUnsuppressedByInline() {
    val suppressionStartTime = suppressedStartTimeByInline.get()
    checkValidity(suppressionStartTime != null) {
      "Suppress by inline was not called before unsuppress"
    }
    suppressedDurationByInline.set(suppressedDurationByInline.get() + (clock.millis() - (suppressionStartTime ?: 0)))
    suppressedStartTimeByInline.set(null)
    tryStartShowTime()
  }

  fun onUnsuppressedByLookup() {
    val suppressionStartTime = suppressedStartTimeByLookup.get()
    checkValidity(suppressionStartTime != null) {
      "Suppress by lookup was not called before unsuppress"
    }
    suppressedDurationByLookup.set(suppressedDurationByLookup.get() + (clock.millis() - (suppressionStartTime ?: 0)))
    suppressedStartTimeByLookup.set(null)
    tryStartShowTime()
  }

  /**
   * A second call marks the session invalid and replaces the earlier reason.
   */
  fun onFilteredSuggestion(filterReason: String) {
    checkValidity(this.filterReason.get() == null) { "Filter reason is already set" }
    this.filterReason.set(filterReason)
  }
}
