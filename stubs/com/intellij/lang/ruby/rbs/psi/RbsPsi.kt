// Stand-in for the RBS plug-in's PSI: class, module and interface declarations with their members, method and proc types with
// their parameters, type parameters and types, parsed from the text; what does not parse is kept in error elements.
package com.intellij.lang.ruby.rbs.psi

import com.intellij.lang.ElementTypeHolder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.tree.IElementType
import com.intellij.ruby.rbs.frontback.psi.RbsLexerAdapter
import com.intellij.ruby.rbs.frontback.psi.tree.RbsElementTypesGenerated as T
import host.TreeElement
import host.TreePsiFile

class RbsPsiFile(project: Project, name: String, document: Document, file: VirtualFile?) :
  TreePsiFile(project, name, document, file), PsiFileImpl {
  private var original: PsiFile? = null
  override val originalFile: PsiFile get() = original ?: this
  override fun setOriginalFile(originalFile: PsiFile) { original = originalFile }
  override fun parse(): List<PsiElement> = RbsParser(this, text).parseFile()
}

/** A token of the file. */
open class RbsLeaf(parent: PsiElement, start: Int, end: Int, override val nodeType: IElementType) :
  TreeElement(parent, start, end), ElementTypeHolder

class RbsWhiteSpace(parent: PsiElement, start: Int, end: Int) : RbsLeaf(parent, start, end, T.RBS_WHITE_SPACE), PsiWhiteSpace
class RbsComment(parent: PsiElement, start: Int, end: Int) : RbsLeaf(parent, start, end, T.RBS_LINE_COMMENT), PsiComment

/** What the parser could not read: the tokens it skipped, or nothing where something is missing. */
class RbsErrorElement(parent: PsiElement, start: Int, override val errorDescription: String) : TreeElement(parent, start), PsiErrorElement,
                                                                                              ElementTypeHolder {
  override val nodeType: IElementType get() = T.RBS_ERROR
}

open class RbsElement(parent: PsiElement, start: Int, override val nodeType: IElementType) : TreeElement(parent, start), ElementTypeHolder {
  /** The name as written, with `::` between the parts of a path. */
  var name: String? = null
  /** The token of the name (its last part). */
  var nameElement: PsiElement? = null
}

/** An element whose body declares members. */
interface RbsContainerDeclarationElement : PsiElement

/** A class, module or interface declaration. */
interface RbsContainerDeclaration : RbsContainerDeclarationElement

/** `class`, `module` or `interface` [name] with its members up to `end`, or a class or module alias (`class A = B`). */
class RbsClassModuleDeclaration(parent: PsiElement, start: Int, val keyword: String) : RbsElement(parent, start, T.RBS_DECLARATION),
                                                                                      RbsContainerDeclaration {
  var superClass: RbsSimpleTypeElement? = null
  /** The class or module that an alias names. */
  var aliased: String? = null
  val typeParams: RbsModuleTypeParams? get() = kids.filterIsInstance<RbsModuleTypeParams>().firstOrNull()
}

/** A member of a declaration (or of the file): include, extend, prepend, attributes, variables, constants, type aliases, alias. */
open class RbsMember(parent: PsiElement, start: Int, val kind: String) : RbsElement(parent, start, T.RBS_MEMBER)

/** `def name: method type | method type ...` */
class RbsMethodMember(parent: PsiElement, start: Int) : RbsMember(parent, start, "def") {
  var isSingleton: Boolean = false
  val methodTypeList: List<RbsMethodType> get() = kids.filterIsInstance<RbsMethodType>()
}

/** `[type params] (params) { block } -> return type` */
class RbsMethodType(parent: PsiElement, start: Int) : RbsElement(parent, start, T.RBS_METHOD_TYPE) {
  val paramList: List<RbsParam> get() = kids.filterIsInstance<RbsParam>()
}

/** A parameter of a method, proc or block; [keyword] is the name of a keyword parameter. */
class RbsParam(parent: PsiElement, start: Int) : RbsElement(parent, start, T.RBS_PARAM) {
  var keyword: String? = null
}

/** `^(params) -> type`, or a block `{ (params) -> type }`. */
class RbsProcType(parent: PsiElement, start: Int) : RbsElement(parent, start, T.RBS_TYPE) {
  val paramList: List<RbsParam> get() = kids.filterIsInstance<RbsParam>()
}

/** `[unchecked out T < Bound = Default, ...]` */
class RbsModuleTypeParams(parent: PsiElement, start: Int) : RbsElement(parent, start, T.RBS_TYPE_PARAMS) {
  val moduleTypeParamList: List<RbsModuleTypeParam> get() = kids.filterIsInstance<RbsModuleTypeParam>()
}

class RbsModuleTypeParam(parent: PsiElement, start: Int) : RbsElement(parent, start, T.RBS_TYPE_PARAMS)

/** A type of one token or a named type with its arguments: a class, interface or alias name, a literal or a base type. */
class RbsSimpleTypeElement(parent: PsiElement, start: Int) : RbsElement(parent, start, T.RBS_TYPE) {
  val isString: Boolean get() = (firstChild as? RbsLeaf)?.nodeType == T.RBS_STRING_BEG
  val typeArguments: List<PsiElement> get() = kids.filter { it is RbsSimpleTypeElement || it is RbsProcType || it is RbsCompositeType }
}

/** A tuple, a record or a type in parentheses. */
class RbsCompositeType(parent: PsiElement, start: Int) : RbsElement(parent, start, T.RBS_TYPE)

private val memberKeywords = setOf("class", "module", "interface", "def", "end", "include", "extend", "prepend", "attr_reader",
                                   "attr_writer", "attr_accessor", "type", "alias", "public", "private", "use")
private val baseTypes = setOf("self", "instance", "bool", "untyped", "nil", "top", "bot", "void", "boolish", "true", "false")

private class RbsParser(private val file: RbsPsiFile, private val text: String) {
  private class Tok(val start: Int, val end: Int, val type: IElementType)

  private val tokens: List<Tok> = RbsLexerAdapter().let { lexer ->
    lexer.start(text)
    buildList { while (lexer.tokenType != null) { add(Tok(lexer.tokenStart, lexer.tokenEnd, lexer.tokenType!!)); lexer.advance() } }
  }
  private var pos = 0
  private var lastEnd = 0
  private val top = mutableListOf<PsiElement>()
  private val open = ArrayDeque<TreeElement>()

  fun parseFile(): List<PsiElement> {
    while (peek() != null) if (!parseMember()) unexpected()
    flushTrivia()
    return top
  }

  // Tokens and nodes

  private fun isTrivia(t: Tok) = t.type == T.RBS_WHITE_SPACE || t.type == T.RBS_LINE_COMMENT
  private fun current(): PsiElement = open.lastOrNull() ?: file
  private fun add(e: PsiElement) { open.lastOrNull()?.kids?.add(e) ?: top.add(e) }

  private fun flushTrivia() {
    while (pos < tokens.size && isTrivia(tokens[pos])) {
      val t = tokens[pos++]
      add(if (t.type == T.RBS_WHITE_SPACE) RbsWhiteSpace(current(), t.start, t.end) else RbsComment(current(), t.start, t.end))
    }
  }

  private fun peek(k: Int = 0): Tok? {
    var i = pos
    var n = k
    while (i < tokens.size) {
      if (!isTrivia(tokens[i]) && n-- == 0) return tokens[i]
      i++
    }
    return null
  }

  private fun textOf(t: Tok?): String? = t?.let { text.substring(it.start, it.end) }
  private fun peekText(k: Int = 0): String? = textOf(peek(k))
  private fun at(s: String): Boolean = peek()?.let { it.type != T.RBS_STRING_CONTENT && textOf(it) == s } == true
  private fun adjacent(): Boolean = peek()?.start == lastEnd
  private fun isIdent(t: Tok?) = t?.type == T.RBS_IDENTIFIER

  private fun advance(): String {
    flushTrivia()
    val t = tokens[pos++]
    add(RbsLeaf(current(), t.start, t.end, t.type))
    lastEnd = t.end
    return text.substring(t.start, t.end)
  }

  private fun <E : TreeElement> node(create: (PsiElement, Int) -> E, body: (E) -> Unit = {}): E {
    flushTrivia()
    val element = create(current(), peek()?.start ?: text.length)
    add(element)
    open.addLast(element)
    try { body(element) }
    finally {
      open.removeLast()
      element.end = maxOf(element.start, lastEnd, element.kids.maxOfOrNull { it.textRange.endOffset } ?: 0)
    }
    return element
  }

  private fun error(message: String, at: Int = maxOf(lastEnd, (open.lastOrNull()?.start ?: 0))) {
    val kids = open.lastOrNull()?.kids ?: top
    val index = kids.indexOfFirst { it.textRange.startOffset >= at && it.textLength > 0 }.takeIf { it >= 0 } ?: kids.size
    kids.add(index, RbsErrorElement(current(), at, message))
  }

  private fun expect(s: String): Boolean {
    if (at(s)) { advance(); return true }
    error("'$s' expected, got ${peekText()?.let { "'$it'" } ?: "end of file"}")
    return false
  }

  private fun unexpected() {
    val message = "Unexpected '${peekText()}'"
    node({ p, s -> RbsErrorElement(p, s, message) }) { advance() }
  }

  // Declarations and members

  private fun parseMember(): Boolean {
    val t = peek() ?: return false
    val word = textOf(t)!!
    when {
      word == "class" || word == "module" || word == "interface" -> parseContainer(word)
      word == "def" -> parseMethod()
      word in setOf("include", "extend", "prepend") -> node({ p, s -> RbsMember(p, s, word) }) { advance(); parseType(false) }
      word.startsWith("attr_") && word in memberKeywords -> node({ p, s -> RbsMember(p, s, word) }) { m ->
        advance()
        if (at("self")) { advance(); expect(".") }
        m.name = name(m)
        if (at("(")) { advance(); if (!at(")")) advance(); expect(")") }
        if (expect(":")) parseType()
      }
      word == "type" -> node({ p, s -> RbsMember(p, s, "type") }) { m ->
        advance()
        m.name = constPath(m)
        if (at("[")) parseTypeParams()
        if (expect("=")) parseType()
      }
      word == "alias" -> node({ p, s -> RbsMember(p, s, "alias") }) { m ->
        advance()
        if (at("self")) { advance(); expect(".") }
        m.name = methodName(m)
        if (at("self")) { advance(); expect(".") }
        methodName(m)
      }
      word == "public" || word == "private" -> node({ p, s -> RbsMember(p, s, word) }) { advance() }
      word == "use" -> node({ p, s -> RbsMember(p, s, "use") }) {
        advance()
        while (isIdent(peek()) || at("::") || at(",") || at("*")) advance()
      }
      isIdent(t) && (word[0] == '@' || word[0] == '$' || word[0].isUpperCase() || word == "self" && peekText(1) == ".") -> {
        val kind = when { word[0] == '$' -> "global"; word[0].isUpperCase() -> "const"; else -> "ivar" }
        node({ p, s -> RbsMember(p, s, kind) }) { m ->
          if (word == "self") { advance(); expect(".") }
          m.name = if (kind == "const") constPath(m) else name(m)
          if (expect(":")) parseType()
        }
      }
      else -> return false
    }
    return true
  }

  private fun parseContainer(keyword: String) = node({ p, s -> RbsClassModuleDeclaration(p, s, keyword) }) { d ->
    advance()
    d.name = constPath(d)
    if (keyword != "interface" && at("=")) {
      advance()
      d.aliased = constPath(d)
      return@node
    }
    if (at("[")) parseTypeParams()
    if (keyword == "class" && at("<")) { advance(); d.superClass = parseNamedType() }
    if (keyword == "module" && at(":")) {
      advance()
      do parseNamedType() while (at(",").also { if (it) advance() })
    }
    while (true) {
      if (peek() == null) {
        flushTrivia()
        error("'end' expected", text.length)
        break
      }
      if (at("end")) { advance(); break }
      if (!parseMember()) unexpected()
    }
  }

  /** A name of one token; reports an error when there is none. */
  private fun name(owner: RbsElement): String? {
    if (!isIdent(peek()) || peekText() in memberKeywords) { error("Name expected"); return null }
    val name = advance()
    owner.nameElement = open.last().kids.last()
    return name
  }

  /** `A::B::C` or `::A`; the owner's name element is the last part. */
  private fun constPath(owner: RbsElement): String? {
    val parts = StringBuilder()
    if (at("::")) parts.append(advance())
    while (true) {
      parts.append(name(owner) ?: return null)
      if (at("::") && isIdent(peek(1))) parts.append(advance()) else return parts.toString()
    }
  }

  private fun methodName(owner: RbsElement): String? {
    val t = peek() ?: return name(owner)
    if (isIdent(t)) {
      val name = StringBuilder(advance())
      owner.nameElement = open.last().kids.last()
      while ((at("?") || at("=")) && adjacent() && peekText(1) != ">") name.append(advance())
      return name.toString()
    }
    // an operator method: `+`, `[]`, `<=>`, ... up to the colon
    val name = StringBuilder()
    while (peek() != null && !at(":") && (name.isEmpty() || adjacent()) && !isIdent(peek())) name.append(advance())
    return name.toString().ifEmpty { error("Name expected"); null }
  }

  private fun parseMethod() = node({ p, s -> RbsMethodMember(p, s) }) { m ->
    advance()
    if (at("self") && (peekText(1) == "." || peekText(1) == "?")) {
      advance()
      if (at("?")) advance()
      expect(".")
      m.isSingleton = true
    }
    m.name = methodName(m) ?: return@node
    if (!expect(":")) return@node
    do {
      if (at(".") && peekText(1) == ".") { repeat(3) { if (at(".")) advance() }; continue }
      parseMethodType()
    } while (at("|").also { if (it) advance() })
  }

  private fun parseMethodType() = node({ p, s -> RbsMethodType(p, s) }) {
    if (at("[")) parseTypeParams()
    if (at("(")) parseParams()
    if (at("{") || at("?") && peekText(1) == "{") parseBlock()
    if (expect("->")) parseType(false)
  }

  private fun parseParams() {
    advance()
    while (!at(")") && peek() != null) {
      parseParam()
      if (at(",")) advance() else break
    }
    expect(")")
  }

  private fun parseParam() = node({ p, s -> RbsParam(p, s) }) { param ->
    if (at("?") || at("*") || at("**")) advance()
    if (isIdent(peek()) && peekText(1) == ":" && peek(1)!!.start == peek()!!.end) {
      param.keyword = advance()
      advance()
    }
    parseType()
    if (isIdent(peek()) && peekText()!!.let { it[0].isLowerCase() || it[0] == '_' } && peekText() !in memberKeywords) param.name = name(param)
  }

  private fun parseBlock() = node({ p, s -> RbsProcType(p, s) }) {
    if (at("?")) advance()
    advance()
    if (at("(")) parseParams()
    if (at("[")) { advance(); expect("self"); expect(":"); parseType(); expect("]") }
    if (expect("->")) parseType(false)
    expect("}")
  }

  private fun parseTypeParams() = node({ p, s -> RbsModuleTypeParams(p, s) }) {
    advance()
    while (!at("]") && peek() != null) {
      node({ p, s -> RbsModuleTypeParam(p, s) }) { param ->
        while (at("unchecked") || at("in") || at("out")) advance()
        param.name = name(param)
        if (at("<")) { advance(); parseType() }
        if (at("=")) { advance(); parseType() }
      }
      if (at(",")) advance() else break
    }
    expect("]")
  }

  // Types

  /** A type; a union (`A | B`) or intersection only where [union], since after `->` a bar starts the next overload. */
  private fun parseType(union: Boolean = true) {
    parseOptionalType()
    while (union && (at("|") || at("&"))) { advance(); parseOptionalType() }
  }

  private fun parseOptionalType() {
    parsePrimaryType()
    while (at("?") && adjacent()) advance()
  }

  private fun parsePrimaryType() {
    val t = peek()
    val word = textOf(t)
    when {
      t == null -> error("Type expected, got end of file")
      t.type == T.RBS_STRING_BEG -> node({ p, s -> RbsSimpleTypeElement(p, s) }) {
        advance()
        if (peek()?.type == T.RBS_STRING_CONTENT) advance()
        if (peek()?.type == T.RBS_STRING_END) advance() else error("Closing quote expected")
      }
      t.type == T.RBS_SYMBOL || t.type == T.RBS_INTEGER || word in baseTypes -> node({ p, s -> RbsSimpleTypeElement(p, s) }) { advance() }
      word == "singleton" -> node({ p, s -> RbsSimpleTypeElement(p, s) }) { e -> advance(); if (expect("(")) { e.name = constPath(e); expect(")") } }
      word == "(" -> node({ p, s -> RbsCompositeType(p, s) }) { advance(); parseType(); expect(")") }
      word == "[" -> node({ p, s -> RbsCompositeType(p, s) }) {
        advance()
        while (!at("]") && peek() != null) { parseType(); if (at(",")) advance() else break }
        expect("]")
      }
      word == "{" -> node({ p, s -> RbsCompositeType(p, s) }) {
        advance()
        while (!at("}") && peek() != null) {
          if (at("?")) advance()
          if (peek()?.type == T.RBS_STRING_BEG) parsePrimaryType() else advance()
          if (at(":")) advance() else if (!(at("=") && peekText(1) == ">")) { error("':' expected"); break } else { advance(); advance() }
          parseType()
          if (at(",")) advance() else break
        }
        expect("}")
      }
      word == "^" -> node({ p, s -> RbsProcType(p, s) }) {
        advance()
        if (at("(")) parseParams()
        if (at("{") || at("?") && peekText(1) == "{") parseBlock()
        if (expect("->")) parseType(false)
      }
      (isIdent(t) && word !in memberKeywords && word!![0] != '@' && word[0] != '$') || word == "::" -> parseNamedType()
      else -> error("Type expected, got '$word'")
    }
  }

  /** A class, interface or alias name with its type arguments: `Array[String]`. */
  private fun parseNamedType(): RbsSimpleTypeElement = node({ p, s -> RbsSimpleTypeElement(p, s) }) { e ->
    e.name = constPath(e) ?: return@node
    if (at("[") && adjacent()) {
      advance()
      while (!at("]") && peek() != null) { parseType(); if (at(",")) advance() else break }
      expect("]")
    }
  }
}
