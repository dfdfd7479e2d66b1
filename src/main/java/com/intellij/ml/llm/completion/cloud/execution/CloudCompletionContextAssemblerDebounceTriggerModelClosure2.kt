package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.trigger.TriggerModel
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest

import kotlin.time.Duration
import kotlin.time.TimedValue
import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * Runs the trigger model asynchronously after a quarter of the debounce delay, measuring how long it takes.
 * The caller also waits for a quarter of the debounce delay before awaiting the timed result.
 */
internal class CloudCompletionContextAssemblerDebounceTriggerModelClosure2(
    private val debounceDelayOrSkip: Duration,
    private val request: CloudCompletionRequest,
) : suspend (CoroutineScope) -> TimedValue<TriggerModel.Response> {

    /**
     * Both delays start together, so the model begins after a quarter of the debounce and the wait
     * overlaps it; with a 200 ms debounce, the trigger model starts at 50 ms rather than 100 ms.
     */
    override suspend fun invoke(scope: CoroutineScope): TimedValue<TriggerModel.Response> {
        val triggerModelJob = scope.async {
            delay(debounceDelayOrSkip / 4)
            measureTimedValue { CloudCompletionContextAssembler.runTriggerModel(request) }
        }
        // This wait never adds to the total, since the awaited job has already slept for the same
        // quarter.
        delay(debounceDelayOrSkip / 4)
        return triggerModelJob.await()
    }
}
