/*
 * Checks the JSON kit's suggestion enricher against a schema in the project. The JSON file names
 * config.schema.json through its "$schema" property. Parts of a suggestion that break the schema
 * come back as correctness errors, given as the text of each erroneous range.
 */
package com.intellij.ml.llm.json.completion.cloud

import com.intellij.json.JsonLanguage
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.psi.PsiDocumentManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class JsonCloudCompletionTest {
  /**
   * The schema allows only these four properties, requires "name", makes "port" an integer and
   * limits "mode" to "dev" or "prod".
   */
  private val schema = """
    |{"type": "object", "additionalProperties": false, "required": ["name"],
    | "properties": {"${'$'}schema": {"type": "string"}, "name": {"type": "string"}, "port": {"type": "integer"},
    |                "mode": {"enum": ["dev", "prod"]}}}
    |""".trimMargin()

  @Test
  fun `a JSON suggestion that breaks the file's schema is wrong, a missing required property is not`() {
    val editor = cloudEditor("{\n  \"${'$'}schema\": \"config.schema.json\",\n  <caret>\n}\n", "config.json")
    File(editor.project!!.basePath, "config.schema.json").writeText(schema)
    val file = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
    val enricher = CloudCompletionLanguageKit[JsonLanguage.INSTANCE]!!.suggestionEnricher
    // Each error's location is cut out of the suggestion, so the assertions compare the offending
    // text itself.
    fun errors(suggestion: String) = enricher.enrich(editor, file, editor.caretModel.offset, suggestion, "", null)
      .specialRanges.filterIsInstance<CorrectnessError>().map { it.location.substring(suggestion) }

    // A string value for the integer "port" marks only the value.
    assertEquals(listOf("\"x\""), errors("\"port\": \"x\""))
    // "color" is not allowed because additionalProperties is false, so the key is marked.
    assertEquals(listOf("\"color\""), errors("\"color\": 1"))
    // "test" is not one of the allowed "mode" values.
    assertEquals(listOf("\"test\""), errors("\"mode\": \"test\""))
    // The required "name" is still missing from the file, but that is not reported as an error.
    assertEquals(emptyList<String>(), errors("\"port\": 8080"))
  }
}
