/*
 * Wraps another comparator and, whenever it reports a tie, orders the LangInfo values by language
 * id.
 */
package org.jetbrains.completion.full.line.impl.settings.ui

class ThenByLanguageId<T> (private val thenBy: Comparator<T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val previousCompare = thenBy.compare(a, b)
    return if (previousCompare != 0) previousCompare
    else compareValues((a as LangInfo).language.id, (b as LangInfo).language.id)
  }
}
