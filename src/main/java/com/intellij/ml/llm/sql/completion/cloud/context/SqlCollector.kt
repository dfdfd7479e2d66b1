/*
 * Gathers SQL context for inline completion by walking outward from the caret. start finds the
 * enclosing statement, batch block or file, registers a patcher for DML statements and enqueues
 * it. expandLevel then turns files and batch blocks into collapsible statements shown as "...". It
 * turns a statement into its full text plus its trailing separator and enqueues the statement's
 * references. Database elements become generated table definitions, or expandable children, when
 * database context is enabled. Database elements are rooted at their data source.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.database.psi.DbElement
import com.intellij.database.psi.DbTable
import com.intellij.database.util.DatabaseDefinitionHelper
import com.intellij.ml.llm.core.settings.LLMSettingsManager
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.EMPTY
import com.intellij.ml.llm.privacy.trustedStringBuilders.privacyConst
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.parentOfTypes
import com.intellij.psi.util.startOffset
import com.intellij.sql.psi.SqlBatchBlock
import com.intellij.sql.psi.SqlDmlStatement
import com.intellij.sql.psi.SqlElement
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.SqlStatement
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.util.containers.JBIterable

/**
 * Text shown in place of a collapsed statement or batch block.
 */
private val placeholder = "...\n".privacyConst

class SqlCollector : InlineCompletionLanguageContextCollector {
  override fun start(place: PsiElement, processor: Processor) {
    // withSelf lets place itself match; null when no such ancestor exists.
    val parent: SqlElement? = place.parentOfTypes(SqlStatement::class, SqlBatchBlock::class, SqlFile::class, withSelf = true)

    // deprioritize returns true only for DML statements.
    processor.setupPriorityPatcher(::deprioritize)
    processor.enqueue(parent)
  }

  override fun expandLevel(element: PsiElement, builder: ExpansionBuilder, processor: Processor) {
    when (element) {
      is SqlFile -> expandFile(element, builder)
      is SqlBatchBlock -> expandBatchBlock(element, builder)
      is SqlStatement -> expandSqlStatement(element, builder, processor)
      is DbElement -> expandDbElement(element, builder)
      else -> {}
    }
  }

  private fun expandDbElement(element: DbElement, builder: ExpansionBuilder) {
    // With database context disabled, the element contributes nothing.
    if (!LLMSettingsManager.getInstance().isDatabaseContextEnabled) return
    if (element is DbTable) {
      // Tables are rendered as their generated definition text.
      val s = DatabaseDefinitionHelper.generateDefinition(element, StringBuilder()).toString()
      builder.addText(s.privacyConst)
    }
    else {
      for (child in element.getDasChildren(null)) {
        builder.addExpandable(child as PsiElement, placeholder = EMPTY)
      }
    }
  }

  private fun expandFile(file: SqlFile, builder: ExpansionBuilder) {
    // Only direct batch blocks and statements are added; other children are dropped.
    file.statementsLevel().forEach {
      it.addExpandableStatement(builder)
    }
  }

  private fun expandBatchBlock(batch: SqlBatchBlock, builder: ExpansionBuilder) {
    batch.statementsLevel().forEach { it.addExpandableStatement(builder) }
  }

  /**
   * Batch blocks are not statements, so they get a plain expandable with the shared placeholder.
   */
  private fun PsiElement.addExpandableStatement(builder: ExpansionBuilder) {
    when (this) {
      is SqlStatement -> builder.addExpandableStatement(statement = this)
      else -> builder.addExpandable(element = this, placeholder = placeholder)
    }
  }

  private fun expandSqlStatement(statement: SqlStatement, builder: ExpansionBuilder, processor: Processor) {
    // Referenced elements, such as tables, are queued so they can be expanded later.
    processor.enqueueAllReferencesUnder(statement)

    builder.addElementText(statement)
    // With a following ";\n", extra is ";\n", so it is appended and no newline is added; with no
    // separator, extra is null and "\n" is added.
    val extra = collectTextTillSeparator(statement)
    extra?.let {
      builder.addTextRaw(text = it.privacyConst, offset = statement.endOffset)
    }
    if (extra == null || !extra.endsWith('\n')) {
      builder.addText(text = "\n".privacyConst)
    }
  }

  private fun ExpansionBuilder.addExpandableStatement(statement: SqlStatement) {
    // The hidden range also covers the trailing separator text, so the placeholder replaces both:
    // a statement at 10..30 followed by " ;\n" hides 10..33.
    val rangeToHide = TextRange.create(
      statement.startOffset,
      statement.endOffset + (collectTextTillSeparator(statement)?.length ?: 0)
    )
    addExpandable(statement, rangeToHide, placeholder)
  }

  /**
   * Collects the whitespace and comments after the statement, the statement separator and the rest of its line.
   * Returns null if no separator follows the statement.
   */
  private fun collectTextTillSeparator(statement: SqlStatement): String? {
    val res = StringBuilder()
    // Whitespace and comments are gathered until the first other leaf, which decides the result.
    for (leaf in statement.followingLeaves()) {
      if (leaf is PsiWhiteSpace || leaf is PsiComment) {
        res.append(leaf.text)
        continue
      }
      // The dialect defines which token types count as separators.
      val dialect = SqlImplUtil.getSqlDialectSafe(statement)
      if (!dialect.statementSeparators.contains(leaf.elementType)) {
        return null
      }

      res.append(leaf.text)
      // After the separator, comments and whitespace up to and including the first newline are
      // kept; any other token ends the line.
      for (child in leaf.followingLeaves()) {
        if (child is PsiWhiteSpace) {
          val text = child.text
          val firstNlOffset = text.indexOf('\n')
          if (firstNlOffset == -1) res.append(text)
          else {
            res.append(text, 0, firstNlOffset + 1)
            break
          }
        }
        else if (child is PsiComment) {
          res.append(child.text)
        }
        else {
          break
        }
      }

      return res.toString()
    }
    // Reached only when the file ends before any other leaf, so collected whitespace is discarded.
    return null
  }

  private fun PsiElement.followingLeaves(): Sequence<PsiElement> {
    // The lazy sequence runs past the statement's parent, up to the end of the file.
    return generateSequence(PsiTreeUtil.nextLeaf(this)) { PsiTreeUtil.nextLeaf(it) }
  }

  private fun PsiElement.statementsLevel(): JBIterable<out PsiElement> {
    return SqlImplUtil.childrenIt(this).filter { it is SqlBatchBlock || it is SqlStatement }
  }

  override fun accept(element: PsiElement): Boolean {
    return true
  }

  private fun deprioritize(e: PsiElement): Boolean {
    return e is SqlDmlStatement
  }

  override fun getRoot(e: PsiElement): PsiElement? {
    if (e is DbElement) {
      // Database elements share their data source as root.
      return e.dataSource as PsiElement
    }
    return super.getRoot(e)
  }

  override fun getRootName(e: PsiElement): PSString {
    if (e is DbElement) {
      // A data source named "db" yields the root name "db.sql".
      return (e.dataSource.name + ".sql").privacyConst
    }
    return super.getRootName(e)
  }
}
