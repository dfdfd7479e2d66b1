package com.intellij.ml.inline.completion.experiment.extendable

/**
 * The experiment group of this installation; null or -1 (an unassigned bucket) means no group.
 */
data class ExperimentInfo(val experimentNumber: Int?) {
  /**
   * A bucket mapped to no group gives -1, which counts as no experiment.
   */
  fun inExperiment(): Boolean = experimentNumber != null && experimentNumber != UNASSIGNED_GROUP
}
