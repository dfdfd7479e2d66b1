// Stand-in for the IDE's HTML builder: a tag with attributes and escaped text.
package com.intellij.openapi.util.text

/**
 * Immutable: attr and addText return new chunks, and toString writes one start and end tag with
 * escaped text and attribute values.
 */
class HtmlChunk private constructor(private val tag: String, private val attributes: List<Pair<String, String>>, private val text: String) {
  fun attr(name: String, value: String): HtmlChunk = HtmlChunk(tag, attributes + (name to value), text)
  fun addText(text: String): HtmlChunk = HtmlChunk(tag, attributes, this.text + escape(text))

  override fun toString(): String = "<$tag${attributes.joinToString("") { " ${it.first}=\"${escape(it.second)}\"" }}>$text</$tag>"

  companion object {
    @JvmStatic fun tag(name: String): HtmlChunk = HtmlChunk(name, emptyList(), "")
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
  }
}
