// Stand-in for the IDE's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** Doubles the mnemonic sign, so that "_" and "&" show as themselves in a menu item. */
  @JvmStatic fun escapeMnemonics(text: String): String = text.replace("_", "__").replace("&", "&&")
  @JvmStatic fun escapeBackSlashes(text: String): String = text.replace("\\", "\\\\")
  @JvmStatic fun unquoteString(s: String): String =
    if (s.length >= 2 && (s.first() == '"' || s.first() == '\'') && s.last() == s.first()) s.substring(1, s.length - 1) else s
}
