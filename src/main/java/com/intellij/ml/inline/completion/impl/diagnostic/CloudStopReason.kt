package com.intellij.ml.inline.completion.impl.diagnostic

/**
 * Why the cloud model stopped generating, as its response names it.
 */
enum class CloudStopReason(val value: String) {
  LENGTH("length"), STOP("stop"), UNKNOWN("unknown");

  companion object {
    /**
     * A null or unrecognized value maps to UNKNOWN rather than throwing.
     */
    fun fromValue(value: String?): CloudStopReason = entries.firstOrNull { it.value == value } ?: UNKNOWN
  }
}
