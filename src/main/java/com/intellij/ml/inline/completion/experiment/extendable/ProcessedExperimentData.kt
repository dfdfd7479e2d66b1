/*
 * Holds one experiment's language and version target. From the user fraction, groups and seed it
 * derives the group for each bucket and the percentage of buckets in each group.
 */
package com.intellij.ml.inline.completion.experiment.extendable

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ProcessedExperimentData(
  val language: String,
  @JsonProperty("target")
  val targetVersion: String,
  userFraction: Double,
  groups: List<Int>,
  seed: Long,
) {
  @PrettySerialized
  val bucketMapping = bucketMapping(userFraction, groups, seed)

  @PrettySerialized
  val userFractions = groups.associateWith {group -> bucketMapping.count { it == group } / 256.0 * 100} + (-1 to bucketMapping.count { it == -1 } / 256.0 * 100)
  @get:JsonIgnore
  val isEAP: Boolean
    get() = targetVersion == "EAP"
}
