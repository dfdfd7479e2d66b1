// Stand-in for the C/C++ plug-in's PSI: a file of tokens grouped into block statements `{...}`, with the declarator
// `name(...)` of a function before its body, and an error element at each closing bracket that closes nothing.
package com.jetbrains.cidr.lang.psi

import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.cidr.cpp.lexer.OCLexer
import com.intellij.lang.ElementTypeHolder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.parser.OCLexerTokenTypes
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypeProvider
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes
import host.TreeElement
import host.TreePsiFile

interface OCFile : PsiFile
interface OCDeclarator : PsiElement
interface OCBlockStatement : PsiElement

class OCFileImpl(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file), OCFile {
  /**
   * Unlike the plug-in's parser, this builds only brace blocks and `name(...)` declarators, and
   * leaves statements, expressions and types as flat token leaves.
   */
  override fun parse(): List<PsiElement> {
    // The lexer always runs as C++, whatever the file's own language kind (C, Objective-C) would
    // be in the plug-in.
    val lexer = OCLexer(CidrLexerSettings.forLanguage(CppTokenTypeProvider, CLanguageKind.CPP).build())
    lexer.start(text)
    val top = mutableListOf<PsiElement>()
    val blocks = ArrayDeque<OCBlockStatementImpl>()
    fun siblings(): MutableList<PsiElement> = blocks.lastOrNull()?.kids ?: top
    fun parent(): PsiElement = blocks.lastOrNull() ?: this
    while (lexer.tokenType != null) {
      val type = lexer.tokenType!!
      val start = lexer.tokenStart
      val end = lexer.tokenEnd
      when (type) {
        CppTokenTypes.LBRACE -> {
          declarator(siblings())
          val block = OCBlockStatementImpl(parent(), start)
          siblings() += block
          blocks.addLast(block)
          block.kids += OCLeaf(block, start, end, OCLexerTokenTypes.LBRACE)
        }
        CppTokenTypes.RBRACE -> {
          val block = blocks.removeLastOrNull()
          if (block == null) siblings() += OCErrorElement(parent(), start, end)
          else { block.kids += OCLeaf(block, start, end, OCLexerTokenTypes.RBRACE); block.end = end }
        }
        CppTokenTypes.WHITE_SPACE -> siblings() += OCWhiteSpace(parent(), start, end)
        else -> siblings() += OCLeaf(parent(), start, end, if (lexer.tokenText == ";") OCLexerTokenTypes.SEMICOLON else type)
      }
      lexer.advance()
    }
    blocks.forEach { it.end = text.length }
    return top
  }

  /** Groups `name(...)` right before a block into a declarator. */
  private fun declarator(siblings: MutableList<PsiElement>) {
    val tokens = siblings.withIndex().filter { it.value !is PsiWhiteSpace }
    val close = tokens.lastOrNull()?.takeIf { it.value.text == ")" } ?: return
    var depth = 0
    val open = tokens.lastOrNull { t ->
      if (t.index > close.index) return@lastOrNull false
      depth += when (t.value.text) { ")" -> 1; "(" -> -1; else -> 0 }
      depth == 0
    } ?: return
    val name = tokens.lastOrNull { it.index < open.index }?.takeIf { it.value.text.first().isJavaIdentifierStart() } ?: return
    val parent = name.value.parent!!
    val declarator = OCDeclaratorImpl(parent, name.value.textRange.startOffset, close.value.textRange.endOffset)
    val moved = siblings.subList(name.index, close.index + 1)
    declarator.kids += moved.map {
      when (it) {
        is OCLeaf -> OCLeaf(declarator, it.start, it.end, it.nodeType)
        is OCWhiteSpace -> OCWhiteSpace(declarator, it.start, it.end)
        else -> it
      }
    }
    moved.clear()
    siblings.add(name.index, declarator)
  }
}

private open class OCLeaf(parent: PsiElement, start: Int, end: Int, override val nodeType: IElementType) : TreeElement(parent, start, end), ElementTypeHolder
private class OCWhiteSpace(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end), PsiWhiteSpace
private class OCErrorElement(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end), PsiErrorElement
private class OCBlockStatementImpl(parent: PsiElement, start: Int) : TreeElement(parent, start), OCBlockStatement
private class OCDeclaratorImpl(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end), OCDeclarator
