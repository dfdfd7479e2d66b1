/*
 * Wraps an upstream ConcurrentFlow. Values that pass the suspending predicate are forwarded, and
 * rejected ones become emitNoValue at the same position, so every upstream position is still
 * reported downstream.
 */
package org.jetbrains.completion.full.line.impl.utils

internal class ConcurrentFilter<T>(
    upstream: ConcurrentFlow<T>,
    private val predicate: suspend (T) -> Boolean
) : ConcurrentFlow<T> {

    private val upstream: ConcurrentFlow<T> = upstream

    override suspend fun collectInternal(collector: ConcurrentFlowCollector<T>) = upstream.collectInternal(
        object : ConcurrentFlowCollector<T> {

            override suspend fun emitValue(position: Position, value: T) {
                if (predicate(value)) {
                    collector.emitValue(position, value)
                } else {
                    // A rejected value still occupies its position downstream
                    collector.emitNoValue(position)
                }
            }

            // Empty positions pass through unchanged, and the predicate is never called for them.
            override suspend fun emitNoValue(position: Position) {
                collector.emitNoValue(position)
            }
        }
    )
}
