// Stand-in for the SQL plug-in's PSI: statements of tokens, table references after FROM, JOIN, INTO, UPDATE and TABLE that resolve
// to the tables of the project's data sources, and error elements (table name expected, unbalanced parenthesis, unclosed string).
package com.intellij.sql.psi

import com.intellij.database.psi.DbDataSource
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.ResolveResult
import host.TreeElement
import host.TreePsiFile

interface SqlElement : PsiElement

open class SqlFile(project: Project, name: String, document: Document, file: VirtualFile?) : TreePsiFile(project, name, document, file), SqlElement {
  override fun parse(): List<PsiElement> = SqlParser(this, text).parse()
}

open class SqlStatement(parent: PsiElement, start: Int) : TreeElement(parent, start), SqlElement
class SqlDmlStatement(parent: PsiElement, start: Int) : SqlStatement(parent, start)
class SqlBatchBlock(parent: PsiElement, start: Int) : TreeElement(parent, start), SqlElement

open class SqlToken(parent: PsiElement, start: Int, end: Int) : TreeElement(parent, start, end), SqlElement
class SqlWhiteSpace(parent: PsiElement, start: Int, end: Int) : SqlToken(parent, start, end), PsiWhiteSpace
class SqlComment(parent: PsiElement, start: Int, end: Int) : SqlToken(parent, start, end), PsiComment
class SqlErrorElement(parent: PsiElement, start: Int, end: Int, override val errorDescription: String) : SqlToken(parent, start, end), PsiErrorElement

/** A table name; it resolves to the tables of that name in the project's data sources. */
class SqlTableReference(parent: PsiElement, start: Int, end: Int) : SqlToken(parent, start, end) {
  val tableName: String get() = text.trim('"', '`')
  override val references: Array<PsiReference> get() = arrayOf(Ref())

  private inner class Ref : PsiPolyVariantReference {
    override val element: PsiElement get() = this@SqlTableReference
    override fun resolve(): PsiElement? = multiResolve(false).singleOrNull()?.element
    override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> =
      DbDataSource.all(project).flatMap { it.tables }.filter { it.name.equals(tableName, ignoreCase = true) }
        .map { ResolveResult(it) }.toTypedArray()
  }
}

private class SqlParser(private val file: SqlFile, private val text: String) {
  /**
   * Only these words count as keywords here, so a table named with any other SQL keyword is taken
   * as a table reference, unlike the SQL plug-in, which knows the keywords of each dialect.
   */
  private val keywords = setOf("select", "from", "where", "join", "inner", "left", "right", "outer", "on", "group", "order", "by", "having",
                               "limit", "insert", "into", "values", "update", "set", "delete", "create", "table", "drop", "alter", "and", "or",
                               "not", "as", "union", "distinct", "in", "is", "null", "like")
  private val tableBefore = setOf("from", "join", "into", "update", "table")

  fun parse(): List<PsiElement> {
    val statements = mutableListOf<PsiElement>()
    var i = 0
    while (i < text.length) {
      // Every statement becomes a SqlDmlStatement here, CREATE, DROP and ALTER included, unlike
      // the SQL plug-in, which gives DDL statements their own element types.
      val statement = SqlDmlStatement(file, i)
      i = statement(statement, i)
      statement.end = i
      statements += statement
    }
    return statements
  }

  /** Reads one statement up to and with its `;`; returns the offset after it. */
  private fun statement(statement: SqlStatement, from: Int): Int {
    var i = from
    var depth = 0
    var expectTable = false
    var inFrom = false
    fun add(token: PsiElement) { statement.kids += token }
    while (i < text.length) {
      val start = i
      val c = text[i]
      when {
        c.isWhitespace() -> { while (i < text.length && text[i].isWhitespace()) i++; add(SqlWhiteSpace(statement, start, i)) }
        text.startsWith("--", i) -> { i = text.indexOf('\n', i).let { if (it < 0) text.length else it }; add(SqlComment(statement, start, i)) }
        text.startsWith("/*", i) -> { i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; add(SqlComment(statement, start, i)) }
        c == '\'' -> {
          i = text.indexOf('\'', i + 1)
          if (i < 0) { i = text.length; add(SqlErrorElement(statement, start, i, "Unclosed string literal")) } else { i++; add(SqlToken(statement, start, i)) }
          expectTable = false
        }
        c.isLetterOrDigit() || c == '_' || c == '"' || c == '`' -> {
          if (c == '"' || c == '`') i = text.indexOf(c, i + 1).let { if (it < 0) text.length else it + 1 }
          else while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '.')) i++
          val word = text.substring(start, i).lowercase()
          val keyword = word in keywords
          if (expectTable && keyword) add(SqlErrorElement(statement, start, start, "Table name expected"))
          add(if (expectTable && !keyword) SqlTableReference(statement, start, i) else SqlToken(statement, start, i))
          if (keyword && word != "from" && word != "join") inFrom = word in setOf("inner", "left", "right", "outer") && inFrom
          if (word == "from") inFrom = true
          expectTable = word in tableBefore
        }
        else -> {
          i++
          if (expectTable && c in ";)") add(SqlErrorElement(statement, start, start, "Table name expected"))
          when (c) {
            '(' -> depth++
            ')' -> if (depth == 0) { add(SqlErrorElement(statement, start, i, "Unexpected ')'")); expectTable = false; continue } else depth--
          }
          add(SqlToken(statement, start, i))
          expectTable = c == ',' && inFrom && depth == 0
          if (c == ';') return i.also { if (depth > 0) add(SqlErrorElement(statement, start, start, "')' expected")) }
        }
      }
    }
    if (depth > 0) add(SqlErrorElement(statement, i, i, "')' expected"))
    return i
  }
}
