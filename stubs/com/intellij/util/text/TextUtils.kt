// Stand-in for the IDE's text helpers: edit distance, name splitting, null-or-empty strings, date formats.
package com.intellij.util.text

object EditDistance {
  /**
   * A swap of two neighbouring characters counts as one edit here, so "ab" to "ba" gives 1, where
   * true Levenshtein distance gives 2.
   */
  @JvmStatic
  fun levenshtein(a: CharSequence, b: CharSequence, caseSensitive: Boolean): Int = optimalAlignment(a, b, caseSensitive, Int.MAX_VALUE)

  /** Edit distance with transpositions; stops counting at [limit]. */
  @JvmStatic
  fun optimalAlignment(a: CharSequence, b: CharSequence, caseSensitive: Boolean, limit: Int = Int.MAX_VALUE): Int {
    fun eq(x: Char, y: Char) = if (caseSensitive) x == y else x.equals(y, ignoreCase = true)
    val d = Array(a.length + 1) { IntArray(b.length + 1) }
    for (i in 0..a.length) d[i][0] = i
    for (j in 0..b.length) d[0][j] = j
    for (i in 1..a.length) for (j in 1..b.length) {
      val cost = if (eq(a[i - 1], b[j - 1])) 0 else 1
      d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
      if (i > 1 && j > 1 && eq(a[i - 1], b[j - 2]) && eq(a[i - 2], b[j - 1])) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
    }
    return minOf(d[a.length][b.length], limit)
  }
}

object NameUtilCore {
  /** Splits "fooBar_baz" into "foo", "Bar", "baz". */
  @JvmStatic
  fun splitNameIntoWords(name: String): Array<String> =
    Regex("[A-Z]+(?![a-z])|[A-Z]?[a-z]+|\\d+").findAll(name).map { it.value }.toList().toTypedArray()
}

fun String?.nullize(nullizeSpaces: Boolean = false): String? = if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this

object DateFormatUtil {
  @JvmStatic fun formatTimeWithSeconds(time: Long): String = java.text.SimpleDateFormat("HH:mm:ss").format(java.util.Date(time))
}
