/*
 * Gathers database schema text for SQL cloud completion from objects referenced around the request
 * offset. References in the file near that offset resolve to database objects. A breadth-first
 * walk then widens them through parents and children, rendering each reachable table's definition
 * until a token budget runs out. Definitions are grouped per data source and emitted as one
 * context item each. The PSI work runs inside a read action, and the tokenizer is fetched before
 * it.
 */
package com.intellij.ml.llm.sql.completion.cloud

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbObject
import com.intellij.database.psi.DbTable
import com.intellij.database.util.DatabaseDefinitionHelper
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextItem
import com.intellij.ml.llm.core.settings.LLMSettingsManager
import com.intellij.ml.llm.privacy.isAiIgnoreBlocked
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.ml.llm.tokenizer.TokenizerAccessPointService
import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.sql.psi.impl.SqlImplUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import java.util.LinkedList

class SqlContextCollector : ContextCollector {
  override val id: String
    get() = "SqlContextCollector"

  override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> {
    return collectDatabaseContext(request)?.asFlow() ?: emptyFlow()
  }

  /**
   * Returns null when the setting is off, and collect turns that into an empty flow.
   */
  private suspend fun collectDatabaseContext(request: CloudCompletionRequest): List<ContextItem>? {
    // nothing is collected while database context is disabled in the settings
    if (!LLMSettingsManager.getInstance().isDatabaseContextEnabled) return null

    val tokenizer = TokenizerAccessPointService.getInstance().getTokenizer()
    return readAction {
      val file = request.parameters.file
      val offset = request.parameters.offset
      // Scans 300 characters on either side of the offset and caps the rendered definitions at
      // 3000 tokens.
      val dbInfo = collectInfoFromUsedDatabaseObjects(
        offset,
        file,
        tokenizer,
        300,
        3000
      )
      // Each data source becomes one item whose name is the data source name plus ".sql".
      dbInfo.map {
        ContextItem(
          "DbSchema",
          "Definition",
          it.key.name + ".sql",
          it.value.toString()
        )
      }
    }
  }

  // collects database objects referenced near the offset and renders their definitions
  private fun collectInfoFromUsedDatabaseObjects(
    offset: Int,
    file: PsiFile,
    tokenizer: Tokenizer,
    charSurrounding: Int,
    tokenLimit: Int
  ): Map<DbDataSource, StringBuilder> {
    // For offset 1000 the window is 700..1300; near the file start it can begin below zero.
    val range = offset - charSurrounding..offset + charSurrounding
    // The traverser only descends into elements whose range meets the window. Every reference is
    // resolved, poly-variant ones to all candidates, and null or non-database targets are dropped
    // by the filter, with the set removing duplicates.
    val dbObjects = SqlImplUtil.sqlTraverser(file)
      .onRange { it.textRange.intersects(range.first, range.last) }
      .asSequence()
      .flatMap { element ->
        element.references.asSequence().flatMap { reference ->
          if (reference is PsiPolyVariantReference) {
            reference.multiResolve(false).asSequence().map { it.element }
          }
          else sequenceOf(reference.resolve())
        }
      }
      .filterIsInstance<DbObject>()
      .toSet()

    return collectInfoFromDataSources(dbObjects, tokenizer, tokenLimit)
  }

  private fun collectInfoFromDataSources(
    dbObjects: Collection<DbObject>,
    tokenizer: Tokenizer,
    tokenLimit: Int
  ): Map<DbDataSource, StringBuilder> {
    val result = mutableMapOf<DbDataSource, StringBuilder>()
    // Seeded with the starting objects so none of them is queued twice.
    val traversed = HashSet(dbObjects)
    val queue = LinkedList(dbObjects)
    var tokenCount = 0
    while (queue.isNotEmpty()) {
      val obj = queue.removeFirst()
      // Blocked objects are neither rendered nor expanded, so their children and parent are not
      // reached through them.
      if (isAiIgnoreBlocked(obj)) continue

      if (obj is DbTable) {
        val definition = DatabaseDefinitionHelper.generateDefinition(obj, StringBuilder()).toString()
        val objTokens = tokenizer.count(definition)
        tokenCount += objTokens

        // The budget is cumulative. With tables of 1200, 1500 and 800 tokens the total reaches
        // 3500 on the third, which is dropped and ends the whole walk.
        if (tokenCount > tokenLimit) break

        result.getOrPut(obj.dataSource) { StringBuilder() }.append(definition)
      } else {
        // Non-table objects contribute their children, so tables next to referenced objects are
        // reached too.
        obj.getDasChildren(null).forEach {
          it as DbObject
          if (traversed.add(it)) queue.addLast(it)
        }
      }

      (obj.dasParent as? DbObject)?.let {
        if (traversed.add(it)) queue.addLast(it)
      }
    }
    return result
  }
}
