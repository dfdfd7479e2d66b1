// Stand-in for the CSS plug-in's PSI: rulesets with selectors and declarations, at-rules (@import, @media with its features),
// and in values the functions and numbers with units. Parsed from the text; unfinished text ends its open blocks.
package com.intellij.psi.css

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import host.TreeElement
import host.TreePsiFile

class CssFile(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file) {
  override fun parse(): List<PsiElement> = CssParser(this, text).parseTop()
}

/** A selector list and its block. */
class CssRuleset(parent: PsiElement, start: Int) : TreeElement(parent, start) {
  val selectors: List<CssSelector> get() = kids.filterIsInstance<CssSelector>()
  val declarations: List<CssDeclaration> get() = kids.filterIsInstance<CssDeclaration>()
}

class CssSelector(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end)

/** A type selector: an element name. */
class CssSimpleSelector(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end) {
  val elementName: String get() = text
}

class CssPseudoSelector(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end) {
  val name: String get() = text.trimStart(':')
  val isPseudoElement: Boolean get() = text.startsWith("::")
}

/** `name: value`; its children are the functions and numbers of the value. */
class CssDeclaration(parent: PsiElement, start: Int, end: Int, private val colon: Int) : TreeElement(parent, start, end) {
  val propertyName: String get() = text.substring(0, colon - start).trim()
  val value: String get() = text.substring(colon - start + 1).trim().removeSuffix(";").removeSuffix("!important").trim()
}

class CssFunction(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end) {
  val name: String get() = text
}

/** A number and its unit, e.g. `0px`. */
class CssTerm(parent: PsiElement, start: Int, end: Int, val number: String, val unit: String) : TreeElement(parent, start, end)

/** An at-rule, e.g. `@media screen and (min-width: 10px) { ... }` or `@import "a.css";`. */
class CssAtRule(parent: PsiElement, start: Int, val name: String) : TreeElement(parent, start)

class CssMediaFeature(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end) {
  val name: String get() = text
}

private class CssParser(private val file: CssFile, private val text: String) {
  private var pos = 0

  fun parseTop(): List<PsiElement> = mutableListOf<PsiElement>().also { parseRules(file, it) }

  /** Rules until a `}` (read) or the end. */
  private fun parseRules(parent: PsiElement, into: MutableList<PsiElement>) {
    while (true) {
      skipSpace()
      if (pos >= text.length) return
      if (text[pos] == '}') { pos++; return }
      if (text[pos] == '@') into += parseAtRule(parent) else into += parseRuleset(parent)
    }
  }

  private fun parseAtRule(parent: PsiElement): CssAtRule {
    val start = pos
    pos++
    val name = ident()
    val rule = CssAtRule(parent, start, name)
    val preludeEnd = indexOfAny(pos, ";{}")
    if (name == "media") {
      Regex("\\(\\s*([a-zA-Z-]+)\\s*[:)]").findAll(text.substring(pos, preludeEnd)).forEach {
        val g = it.groups[1]!!.range
        rule.kids += CssMediaFeature(rule, pos + g.first, pos + g.last + 1)
      }
    }
    pos = preludeEnd
    if (pos < text.length && text[pos] == '{') { pos++; parseRules(rule, rule.kids) }
    else if (pos < text.length && text[pos] == ';') pos++
    rule.end = pos
    return rule
  }

  private fun parseRuleset(parent: PsiElement): PsiElement {
    val start = pos
    val preludeEnd = indexOfAny(pos, "{;}")
    if (preludeEnd >= text.length || text[preludeEnd] != '{') {
      // not a rule: a stray declaration or text; kept as a ruleset without block
      pos = if (preludeEnd < text.length && text[preludeEnd] == ';') preludeEnd + 1 else preludeEnd
      return CssRuleset(parent, start).also { it.end = pos }
    }
    val ruleset = CssRuleset(parent, start)
    // The whole prelude, commas included, becomes one selector, so `a, b` gives a single
    // CssSelector; the CSS plug-in makes a selector list with one selector for each
    // comma-separated part.
    ruleset.kids += CssSelector(ruleset, start, preludeEnd.trimEndFrom(start)).also { parseSelector(it) }
    pos = preludeEnd + 1
    while (true) {
      skipSpace()
      if (pos >= text.length) break
      if (text[pos] == '}') { pos++; break }
      val declEnd = indexOfAny(pos, ";{}")
      if (declEnd < text.length && text[declEnd] == '{') { ruleset.kids += parseRuleset(ruleset); continue }
      val colon = text.indexOf(':', pos).takeIf { it in pos until declEnd }
      val end = if (declEnd < text.length && text[declEnd] == ';') declEnd + 1 else declEnd.trimEndFrom(pos)
      // A declaration without a colon is dropped and its text gets no element; the CSS plug-in's
      // parser keeps such text in the tree and marks it with an error.
      if (colon != null) ruleset.kids += CssDeclaration(ruleset, pos, end, colon).also { parseValue(it, colon + 1, end) }
      pos = if (declEnd < text.length && text[declEnd] == ';') declEnd + 1 else declEnd
    }
    ruleset.end = pos
    return ruleset
  }

  private fun parseSelector(selector: CssSelector) {
    var i = selector.start
    val end = selector.end
    while (i < end) {
      val c = text[i]
      when {
        c == '[' -> i = text.indexOf(']', i).let { if (it < 0 || it > end) end else it + 1 }
        c == '.' || c == '#' -> { i++; while (i < end && isIdentChar(text[i])) i++ }
        c == ':' -> {
          val s = i
          while (i < end && text[i] == ':') i++
          while (i < end && isIdentChar(text[i])) i++
          selector.kids += CssPseudoSelector(selector, s, i)
          // The argument of a pseudo-class is skipped, so `:not(p)` gives no CssSimpleSelector for
          // p; the CSS plug-in parses that argument as selectors.
          if (i < end && text[i] == '(') i = text.indexOf(')', i).let { if (it < 0 || it > end) end else it + 1 }
        }
        c.isLetter() -> { val s = i; while (i < end && isIdentChar(text[i])) i++; selector.kids += CssSimpleSelector(selector, s, i) }
        else -> i++
      }
    }
  }

  private fun parseValue(declaration: CssDeclaration, from: Int, to: Int) {
    var i = from
    while (i < to) {
      val c = text[i]
      when {
        c == '"' || c == '\'' -> i = text.indexOf(c, i + 1).let { if (it < 0 || it >= to) to else it + 1 }
        c.isLetter() || c == '-' && i + 1 < to && text[i + 1].isLetter() -> {
          val s = i
          while (i < to && isIdentChar(text[i])) i++
          if (i < to && text[i] == '(') {
            declaration.kids += CssFunction(declaration, s, i)
            if (text.substring(s, i).equals("url", ignoreCase = true)) i = text.indexOf(')', i).let { if (it < 0 || it >= to) to else it + 1 }
          }
        }
        c.isDigit() || c == '.' && i + 1 < to && text[i + 1].isDigit() -> {
          val s = i
          while (i < to && (text[i].isDigit() || text[i] == '.')) i++
          val unitStart = i
          while (i < to && (text[i].isLetter() || text[i] == '%')) i++
          declaration.kids += CssTerm(declaration, s, i, text.substring(s, unitStart), text.substring(unitStart, i))
        }
        else -> i++
      }
    }
  }

  private fun ident(): String { val s = pos; while (pos < text.length && isIdentChar(text[pos])) pos++; return text.substring(s, pos) }
  private fun isIdentChar(c: Char) = c.isLetterOrDigit() || c == '-' || c == '_'
  private fun indexOfAny(from: Int, chars: String): Int = (from until text.length).firstOrNull { text[it] in chars } ?: text.length
  private fun Int.trimEndFrom(start: Int): Int { var e = this; while (e > start && text[e - 1].isWhitespace()) e--; return e }

  private fun skipSpace() {
    while (pos < text.length) {
      when {
        text[pos].isWhitespace() -> pos++
        text.startsWith("/*", pos) -> pos = text.indexOf("*/", pos + 2).let { if (it < 0) text.length else it + 2 }
        else -> return
      }
    }
  }
}
