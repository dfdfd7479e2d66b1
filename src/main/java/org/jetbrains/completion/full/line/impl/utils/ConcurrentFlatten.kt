package org.jetbrains.completion.full.line.impl.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectIndexed

internal class ConcurrentFlatten<T>(
    upstream: ConcurrentFlow<Flow<T>>
) : ConcurrentFlow<T> {

    private val upstream: ConcurrentFlow<Flow<T>> = upstream

    private data class NestedPosition(private val outerPosition: Position, private val innerIndex: Int, private val isSentinel: Boolean) : Position {

        /**
         * An entry follows the previous non-sentinel entry of the same inner flow. An item at inner
         * index 0 follows null when its outer position comes first, or the previous outer position's
         * sentinel. Any other Position type throws.
         */
        override fun isNextAfter(other: Position?): Boolean {
            if (other == null) return outerPosition.isNextAfter(null) && innerIndex == 0
            if (other !is NestedPosition) throw IllegalArgumentException()

            if (!other.isSentinel) return outerPosition == other.outerPosition && innerIndex == other.innerIndex + 1
            return innerIndex == 0 && outerPosition.isNextAfter(other.outerPosition)
        }
    }

    override suspend fun collectInternal(collector: ConcurrentFlowCollector<T>) = upstream.collectInternal(
        object : ConcurrentFlowCollector<Flow<T>> {

            override suspend fun emitValue(position: Position, value: Flow<T>) {
                var lastIndex = -1
                value.collectIndexed { index, item ->
                    lastIndex = index
                    collector.emitValue(NestedPosition(position, index, false), item)
                }
                // A sentinel closes each inner flow. With three items at indexes 0 to 2 it takes
                // index 3, and with an empty flow it takes 0.
                collector.emitNoValue(NestedPosition(position, lastIndex + 1, true))
            }

            override suspend fun emitNoValue(position: Position) {
                collector.emitNoValue(NestedPosition(position, 0, true))
            }
        }
    )
}
