// Stand-in for the IDE's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** Doubles the mnemonic sign, so that "_" and "&" show as themselves in a menu item. */
  @JvmStatic fun escapeMnemonics(text: String): String = text.replace("_", "__").replace("&", "&&")
  @JvmStatic fun escapeBackSlashes(text: String): String = text.replace("\\", "\\\\")
  /** Escapes the backslash, the quotes and the control characters, as a character or string literal wants them. */
  @JvmStatic fun escapeCharCharacters(text: String): String =
    text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
  @JvmStatic fun unquoteString(s: String): String =
    if (s.length >= 2 && (s.first() == '"' || s.first() == '\'') && s.last() == s.first()) s.substring(1, s.length - 1) else s
}
