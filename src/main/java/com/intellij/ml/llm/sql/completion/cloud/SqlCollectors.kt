package com.intellij.ml.llm.sql.completion.cloud

import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CombinedCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector

/**
 * Context strategies of SQL cloud completion: the schema of the tables that the query uses, files
 * found by RAG, or both (schema first).
 */
enum class SqlCollectors(collector: ContextCollector) : ContextCollector by collector {
  /**
   * The list order is the context order, schema before RAG. Each entry builds its own
   * SqlContextCollector.
   */
  SchemaAndRag(CombinedCollector("SchemaAndRag", listOf(SqlContextCollector(), CodeEngineCommonStrategies.fullLineRag(sqlLanguages)))),
  Schema(SqlContextCollector()),
  Rag(CodeEngineCommonStrategies.fullLineRag(sqlLanguages)),
  File(ContextCollector.EMPTY)
}
