/*
 * Tests ConcurrentFilter and ConcurrentFlatten with a hand-built source and a recording collector.
 * Index is a Position that counts as next only for index 0 after null, or for i equal to the
 * previous index plus one. Source emits its slots in any given order, so positions can arrive out
 * of sequence. Recorder keeps each emitted position with its value, or null for an empty slot, in
 * arrival order.
 */
package org.jetbrains.completion.full.line.impl.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConcurrentFlowTest {
    private data class Index(val i: Int) : Position {
        /**
         * The cast accepts only another Index, so this Position type is meant to be compared only
         * with its own kind.
         */
        override fun isNextAfter(other: Position?): Boolean = if (other == null) i == 0 else i == (other as Index).i + 1
    }

    /** Emits its values at their indexes in the order given, null as an empty slot. */
    private class Source<T>(private val order: List<Int>, private val values: List<T?>) : ConcurrentFlow<T> {
        override suspend fun collectInternal(collector: ConcurrentFlowCollector<T>) {
            // A null value becomes emitNoValue, so even an empty slot still reports its position.
            for (i in order) values[i]?.let { collector.emitValue(Index(i), it) } ?: collector.emitNoValue(Index(i))
        }
    }

    private class Recorder<T> : ConcurrentFlowCollector<T> {
        val events = mutableListOf<Pair<Position, T?>>()
        override suspend fun emitValue(position: Position, value: T) { events += position to value }
        override suspend fun emitNoValue(position: Position) { events += position to null }
    }

    @Test
    fun `filter keeps every position and empties the rejected ones`() = runBlocking<Unit> {
        val recorder = Recorder<Int>()
        // The values at indexes 0 to 3 are 1, 2, 3 and null, emitted in the order 2, 0, 1, 3.
        // Filtering for odd numbers keeps 3 at index 2 and 1 at index 0. It empties index 1, which
        // held 2, and index 3 stays empty.
        ConcurrentFilter(Source(listOf(2, 0, 1, 3), listOf(1, 2, 3, null))) { it % 2 == 1 }.collectInternal(recorder)
        assertEquals(listOf(Index(2) to 3, Index(0) to 1, Index(1) to null, Index(3) to null), recorder.events)
    }

    @Test
    fun `flatten closes each inner flow with a sentinel that the next outer position follows`() = runBlocking<Unit> {
        val recorder = Recorder<String>()
        val inner: List<Flow<String>?> = listOf(flowOf("a", "b"), emptyFlow(), null)
        // Outer 0 gives "a", "b" and then its sentinel, and the empty outer 1 gives only a
        // sentinel. The null outer 2 gives one empty slot, which makes five events in all.
        ConcurrentFlatten(Source(listOf(0, 1, 2), inner)).collectInternal(recorder)
        assertEquals(listOf("a", "b", null, null, null), recorder.events.map { it.second })

        val positions = recorder.events.map { it.first }
        assertTrue(positions[0].isNextAfter(null))
        assertTrue(positions[1].isNextAfter(positions[0]))
        assertTrue(positions[2].isNextAfter(positions[1]))
        // The sentinel of outer 0 is followed by outer 1's first slot (its own sentinel), and so on.
        assertTrue(positions[3].isNextAfter(positions[2]))
        assertTrue(positions[4].isNextAfter(positions[3]))
        // Position 1 holds the value "b", so nothing can follow it the way a slot follows a
        // sentinel.
        assertFalse(positions[4].isNextAfter(positions[1]), "a value is no sentinel")
        // A flattened position compared with a plain Index, a different Position type, must throw
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> { positions[0].isNextAfter(Index(0)) }
    }
}
