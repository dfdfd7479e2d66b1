// Stand-in for the IDE's statistics validation result.
package com.intellij.internal.statistic.eventLog.validator

enum class ValidationResultType { ACCEPTED, REJECTED, THIRD_PARTY, UNDEFINED_RULE }
