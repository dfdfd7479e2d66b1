/*
 * Opened tag from lexed text: its name, its range, and the offset after its '>'.
 */
package com.intellij.ml.inline.completion.web.xml

import com.intellij.openapi.util.TextRange

data class XmlOpenedTag(
  val name: String,
  val range: TextRange,
  val closingAngleBracketOffset: Int,
)
