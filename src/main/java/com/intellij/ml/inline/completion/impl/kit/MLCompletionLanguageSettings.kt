/*
 * Per-language settings that tune multiline handling, filters and mid-line invocation.
 */
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

interface MLCompletionLanguageSettings {

  val multilinePolicy: MultilinePolicyType

  val muteFilters: Boolean

  val midLineInvocationPolicy: MidLineInvocationPolicy

  val minLengthForNotValuableFilter: Int

  val filterModelState: FilterModelState
}
