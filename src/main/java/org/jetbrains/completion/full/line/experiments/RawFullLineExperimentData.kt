package org.jetbrains.completion.full.line.experiments

/**
 * One experiment of a language as a connector declares it: for a release version (or "EAP" for early-access
 * builds), the fraction of users taking part and the groups they are split between.
 */
data class RawFullLineExperimentData(
  val languageId: String,
  val releaseVersion: String,
  val userFraction: Double,
  val groups: List<FullLineExperiment>,
) {
  companion object {
    /**
     * eap blocks use this as releaseVersion instead of a release number.
     */
    const val EAP_VERSION: String = "EAP"
  }
}
