// Stand-in for the IDE's Pair.
package com.intellij.openapi.util

/**
 * Immutable holder of two values, equal when both values are equal, with a hash built from both.
 */
open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  override fun equals(other: Any?): Boolean = other is Pair<*, *> && other.first == first && other.second == second
  override fun hashCode(): Int = 31 * (first?.hashCode() ?: 0) + (second?.hashCode() ?: 0)
  override fun toString(): String = "<$first,$second>"

  companion object {
    @JvmStatic fun <A, B> create(first: A, second: B): Pair<A, B> = Pair(first, second)
    @JvmStatic fun <A, B> pair(first: A, second: B): Pair<A, B> = Pair(first, second)
  }
}

operator fun <A> Pair<A, *>.component1(): A = first
operator fun <B> Pair<*, B>.component2(): B = second
