package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.lang.Language
import org.jetbrains.annotations.ApiStatus

/**
 * Represents an final state of the FL session.
 */
@ApiStatus.Internal
data class NextEditSessionFinished(
    val language: Language,
    val triggerReason: NextEditTriggerReason,
    /** Provider id. [null] if the provider id could not be obtained (model not downloaded or cannot be loaded) */
    val providerId: String?,
    val finishType: NextEditSessionFinishType,
    /** Reason why the edit with the highest score was filtered out. [null] if it was not filtered */
    val filterReason: String?,
    val acceptedDiffs: Int,
    val shownDiffs: Int,
    val totalDiffs: Int,
    val acceptedJumps: Int,
    val shownJumps: Int,

    /** Time to show the first edit. Null if no edits were shown */
    val timeToShow: Long?,
    val showTime: Long?,
    /** In milliseconds. Duration between invocation and showing first edit suggestion that's blocked by inline completion preview. */
    val suppressedByInline: Long,
    /**
     * In milliseconds. Duration between invocation and showing first edit suggestion that's blocked by lookup menu item.
     * Can block only one hottest edit suggestion at a time
     */
    val suppressedByLookup: Long,
    val performanceMetrics: NextEditPerformanceMetrics,
    /** True if the diagnostic event was sent on model inference that was out of context in the editor */
    val invalid: Boolean,
    /** Sum of lengths first inserted edit experiences shown */
    val insertedLength: Int,
    /** Sum of lengths first removed edit experiences shown */
    val deletedLength: Int,
    /**
     * Sum of lengths of inserted edit experiences accepted by the user through TAB navigation.
     * Note that if only part of an experience is inserted, we only send the information about insert length for this part.
     * Experiences are counted one-by-one, by performing ASAP greedy pairwise merge of contiguous experiences.
     */
    val totalInsertLength: Int,
    /**
     * Sum of lengths of deleted edit experiences accepted by the user through TAB navigation.
     * Note that if only part of an experience is deleted, we only send the information about delete length for this part.
     * Experiences are counted one-by-one, by performing ASAP greedy pairwise merge of contiguous experiences.
     */
    val totalDeleteLength: Int,
    val acceptedDiffsContents: List<NextEditDiffContent>,
    /** JSON representation of NextEditRequestContext that was used for the session */
    val requestContextJson: String?,
    val rawModelOutput: String?,
) : NextEditSessionMessagePayload
