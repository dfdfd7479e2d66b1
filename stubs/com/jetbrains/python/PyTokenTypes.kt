// Stand-in for the Python plug-in's token types.
package com.jetbrains.python

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

object PyTokenTypes {
  /**
   * When no language has the ID Python these tokens are not Python's, unlike the Python plug-in's,
   * which always are.
   */
  private val python: Language? get() = Language.findLanguageByID("Python")

  @JvmField val IDENTIFIER = IElementType("Py:IDENTIFIER", python)
  @JvmField val SPACE = IElementType("Py:SPACE", python)
  @JvmField val LINE_BREAK = IElementType("Py:LINE_BREAK", python)
  @JvmField val END_OF_LINE_COMMENT = IElementType("Py:END_OF_LINE_COMMENT", python)
  @JvmField val OPERATOR = IElementType("Py:OPERATOR", python)
  @JvmField val SINGLE_QUOTED_STRING = IElementType("Py:SINGLE_QUOTED_STRING", python)
  @JvmField val SINGLE_QUOTED_UNICODE = IElementType("Py:SINGLE_QUOTED_UNICODE", python)
  @JvmField val TRIPLE_QUOTED_STRING = IElementType("Py:TRIPLE_QUOTED_STRING", python)
  @JvmField val TRIPLE_QUOTED_UNICODE = IElementType("Py:TRIPLE_QUOTED_UNICODE", python)
  @JvmField val FSTRING_START = IElementType("Py:FSTRING_START", python)
  @JvmField val FSTRING_TEXT = IElementType("Py:FSTRING_TEXT", python)
  @JvmField val FSTRING_END = IElementType("Py:FSTRING_END", python)
}
