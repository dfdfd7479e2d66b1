/*
 * Orders language kits so that kits whose language appears in primaryLangs come first, ranked by
 * their index in that list.
 */
package com.intellij.ml.llm.completion.cloud.settings

import com.intellij.lang.Language
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit

class CloudCompletionConfigurableLangKitComparatorInlinedCompareByClosure(private val primaryLangs: List<Language>) :
  Comparator<CloudCompletionLanguageKit> {
  override fun compare(a: CloudCompletionLanguageKit, b: CloudCompletionLanguageKit): Int =
    compareValues(a.rank(), b.rank())

  // Primary languages keep their list order; all others sort after them
  private fun CloudCompletionLanguageKit.rank(): Int {
    val index: Int = primaryLangs.indexOf(languageSettings.language)

    // Example: with primaryLangs [A, B], a B kit ranks 1 and an unlisted kit ranks Int.MAX_VALUE;
    // two unlisted kits compare equal.
    return if (index == -1) Int.MAX_VALUE else index
  }
}
