// Stand-in for the IDE's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun unquoteString(s: String): String =
    if (s.length >= 2 && (s.first() == '"' || s.first() == '\'') && s.last() == s.first()) s.substring(1, s.length - 1) else s
}
