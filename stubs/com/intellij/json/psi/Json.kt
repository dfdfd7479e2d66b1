// Stand-in for the JSON plug-in's PSI: objects, arrays, properties and literals parsed from the file's text.
package com.intellij.json.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import host.TreeElement
import host.TreePsiFile

open class JsonValue(parent: PsiElement, start: Int, end: Int = start) : TreeElement(parent, start, end)

class JsonObject(parent: PsiElement, start: Int, end: Int = start) : JsonValue(parent, start, end) {
  val propertyList: List<JsonProperty> get() = kids.filterIsInstance<JsonProperty>()
}

class JsonArray(parent: PsiElement, start: Int, end: Int = start) : JsonValue(parent, start, end)

class JsonLiteral(parent: PsiElement, start: Int, end: Int = start) : JsonValue(parent, start, end)

class JsonStringLiteral(parent: PsiElement, start: Int, end: Int = start) : JsonValue(parent, start, end) {
  /** The pieces of the string between the quotes: runs of plain text and single escape sequences. */
  val textFragments: List<Pair<TextRange, String>>
    get() {
      val raw = text.substring(1, text.length - 1)
      return Regex("\\\\u[0-9a-fA-F]{4}|\\\\.|[^\\\\]+").findAll(raw).map { TextRange(it.range.first + 1, it.range.last + 2) to it.value }.toList()
    }

  /**
   * Escapes stay as written in this stub: "a\nb" gives a, backslash, n, b. The JSON plug-in gives
   * the unescaped value.
   */
  val value: String get() = text.removeSurrounding("\"")

  /** Puts [newElement]'s text in place of this literal in the document. */
  fun replace(newElement: PsiElement): PsiElement {
    val file = containingFile as JsonFile
    file.document.replaceString(textRange.startOffset, textRange.endOffset, newElement.text)
    return file.findElementAt(textRange.startOffset) ?: this
  }
}

class JsonProperty(parent: PsiElement, start: Int, end: Int = start) : TreeElement(parent, start, end) {
  val nameElement: JsonStringLiteral get() = kids.first() as JsonStringLiteral
  val name: String get() = nameElement.value
  val value: JsonValue? get() = kids.getOrNull(1) as? JsonValue
}

class JsonFile(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file) {
  val topLevelValue: JsonValue? get() = children.firstOrNull() as? JsonValue

  override fun parse(): List<PsiElement> = JsonParser(this, text).parse()
}

class JsonElementGenerator(private val project: Project) {
  /**
   * The content goes between the quotes as given here, unlike the JSON plug-in, which escapes it
   * first.
   */
  fun createStringLiteral(unescapedContent: String): JsonStringLiteral =
    JsonFile(project, "dummy.json", DocumentImpl("\"$unescapedContent\""), null).topLevelValue as JsonStringLiteral
}

/** What the parser could not read: from the token where it stopped to the end of the text. */
private class JsonErrorElement(parent: PsiElement, start: Int, end: Int, override val errorDescription: String) : TreeElement(parent, start, end), PsiErrorElement

/**
 * A recursive-descent JSON reader that records each value's range. A text that breaks off (the usual case while typing)
 * keeps what was read: the values still open run to the end of the text, and an error element ends the innermost one.
 */
private class JsonParser(private val file: JsonFile, private val s: String) {
  private var i = 0
  /** Where the token being read starts. */
  private var token = 0
  private val top = mutableListOf<PsiElement>()
  /** The objects, arrays and properties being read, the innermost last. */
  private val open = ArrayDeque<TreeElement>()

  fun parse(): List<PsiElement> {
    try {
      value(file)
    }
    catch (e: RuntimeException) {
      open.forEach { it.end = s.length }
      attach(JsonErrorElement(open.lastOrNull() ?: file, minOf(token, s.length), s.length, (e as? IllegalStateException)?.message ?: "unexpected end of text"))
    }
    return top
  }

  /** Adds [element] to its parent's children as soon as it starts, so that a value cut short stays in the tree. */
  private fun <T : TreeElement> attach(element: T): T = element.also { ((it.parent as? TreeElement)?.kids ?: top) += it }

  private fun skip() {
    while (i < s.length && s[i].isWhitespace()) i++
    token = i
  }

  private fun value(parent: PsiElement): JsonValue {
    skip()
    val start = i
    return when (s.getOrNull(i)) {
      '{' -> container(attach(JsonObject(parent, start)), '}') { obj -> property(obj) }
      '[' -> container(attach(JsonArray(parent, start)), ']') { array -> value(array) }
      '"' -> { string(); attach(JsonStringLiteral(parent, start, i)) }
      null -> error("end of text")
      else -> { while (i < s.length && s[i] !in ",]} \t\r\n") i++; attach(JsonLiteral(parent, start, i)) }
    }
  }

  private fun container(element: JsonValue, close: Char, item: (JsonValue) -> Unit): JsonValue {
    open += element
    i++
    skip()
    while (s[i] != close) {
      item(element)
      skip()
      if (s[i] == ',') { i++; skip() }
    }
    element.end = ++i
    open.removeLast()
    return element
  }

  /** A property joins the tree once its name is read. */
  private fun property(parent: PsiElement) {
    skip()
    val start = i
    string()
    val property = attach(JsonProperty(parent, start))
    open += property
    property.kids += JsonStringLiteral(property, start, i)
    skip()
    if (s[i++] != ':') error("no colon")
    value(property)
    property.end = i
    open.removeLast()
  }

  private fun string() {
    i++
    while (s[i] != '"') i += if (s[i] == '\\') 2 else 1
    i++
  }
}
