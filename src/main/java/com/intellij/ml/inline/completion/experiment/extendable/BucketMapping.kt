package com.intellij.ml.inline.completion.experiment.extendable

import kotlin.random.Random

/**
 * Number of event-log buckets a user can fall into.
 */
const val BUCKETS_COUNT: Int = 256

/**
 * Group of a bucket that takes part in no experiment group.
 */
const val UNASSIGNED_GROUP: Int = -1

/**
 * Marks a property that is shown in readable form when experiment data is dumped.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrettySerialized

/**
 * Experiments are off while an evaluation run drives the IDE (system property
 * ml.completion.evaluation), so that every run measures the same behaviour.
 */
val isDisabledByEvaluation: Boolean
  get() = System.getProperty("ml.completion.evaluation").toBoolean()

/**
 * Maps each of the 256 buckets to a group of [groups], or to -1. The buckets are shuffled with
 * [seed]; the first [fraction] (0..1) of them are dealt to the groups in turn, so that every group
 * gets the same share, and the rest stay unassigned. The same arguments always give the same
 * mapping.
 */
fun bucketMapping(fraction: Double, groups: List<Int>, seed: Long): List<Int> {
  val mapping = MutableList(BUCKETS_COUNT) { UNASSIGNED_GROUP }
  // With no groups every bucket stays unassigned; the division below would otherwise be by zero.
  if (groups.isEmpty()) return mapping
  // Rounded down twice so every group gets the same count. E.g. fraction 0.5 and 3 groups: 128 / 3
  // = 42 each, so 126 buckets are used and 130 stay at -1.
  val perGroup = (BUCKETS_COUNT * fraction.coerceIn(0.0, 1.0)).toInt() / groups.size
  (0 until BUCKETS_COUNT).shuffled(Random(seed)).take(perGroup * groups.size).forEachIndexed { index, bucket ->
    mapping[bucket] = groups[index % groups.size]
  }
  return mapping
}
