/*
 * Checks the SQL kit against a data source schema stored at .idea/dataSources/shop.ddl in the
 * project. Completion gets the schema of only the tables the query uses, and it gets none when the
 * llm.databaseContext.enabled property is "false". The SQL enricher marks unknown table names and
 * a suggestion that leaves out the table name.
 */
package com.intellij.ml.llm.sql.completion.cloud

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.suggest
import com.intellij.ml.llm.completion.cloud.withModelServer
import com.intellij.ml.llm.sql.completion.cloud.enrichment.SqlSuggestionEnricher
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class SqlCloudCompletionTest {
  /**
   * Both tables have a column starting with "loy", so which one gets suggested shows which table's
   * schema was sent.
   */
  private val schema = """
    |CREATE TABLE customers (
    |  customer_id INT PRIMARY KEY,
    |  loyalty_points INT
    |);
    |CREATE TABLE orders (
    |  order_id INT PRIMARY KEY,
    |  loyal_since DATE
    |);
    |""".trimMargin()

  /** An editor of [text] in a project whose data source `shop` has [schema]. */
  private fun sqlEditor(text: String): Editor = cloudEditor(text, "q.sql").also { editor ->
    File(editor.project!!.basePath, ".idea/dataSources").apply { mkdirs() }.resolve("shop.ddl").writeText(schema)
  }

  private fun errors(editor: Editor, suggestion: String): List<CorrectnessError> {
    val file = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
    // Keeps only correctness errors among the enrichment's special ranges.
    return SqlSuggestionEnricher.enrich(editor, file, editor.caretModel.offset, suggestion, "", null).specialRanges.filterIsInstance<CorrectnessError>()
  }

  @Test
  fun `the schema of the tables the query uses is the context of the SQL kit, unless database context is off`() = withModelServer {
    // only the referenced table is sent, so the column of the other table is not suggested
    assertEquals("al_since DATE", suggest(sqlEditor("SELECT * FROM orders WHERE loy<caret>")))
    System.setProperty("llm.databaseContext.enabled", "false")
    try {
      // With database context off, no suggestion is given even where a column of the named table
      // could finish the word.
      assertNull(suggest(sqlEditor("SELECT * FROM customers WHERE loy<caret>")))
    }
    finally {
      // Clears the property so that later tests run with database context on.
      System.clearProperty("llm.databaseContext.enabled")
    }
  }

  @Test
  fun `a suggestion naming an unknown table or leaving out the table name is wrong`() {
    val editor = sqlEditor("SELECT * FROM <caret>")
    // The whole misspelled name "custmers", positions 0 to 8, is marked.
    assertEquals(listOf(TextRange(0, 8)), errors(editor, "custmers").map { it.location })
    assertEquals(emptyList<CorrectnessError>(), errors(editor, "customers"))
    // "WHERE x = 1" is 11 characters long, and distinct() merges errors that repeat the same full
    // range.
    assertEquals(listOf(TextRange(0, 11)), errors(editor, "WHERE x = 1").map { it.location }.distinct())
  }
}
