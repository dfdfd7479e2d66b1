package org.jetbrains.completion.full.line.impl.utils

/**
 * A flow whose items may arrive out of order: each one comes with its [Position], so that a
 * collector can put them back in order. A position that holds no value is reported too, so that
 * the positions after it are not waited for in vain.
 */
internal interface ConcurrentFlow<T> {
    /**
     * The collector learns each item's position and puts the items back in order itself.
     */
    suspend fun collectInternal(collector: ConcurrentFlowCollector<T>)
}

internal interface ConcurrentFlowCollector<T> {
    /**
     * Calls may come in any order of positions.
     */
    suspend fun emitValue(position: Position, value: T)

    suspend fun emitNoValue(position: Position)
}

/**
 * Positions form a chain: the first comes next after null, and each later one next after the one
 * before it.
 */
internal interface Position {
    /** True when this position comes right after [other]; with null, when it is the first one. */
    fun isNextAfter(other: Position?): Boolean
}
