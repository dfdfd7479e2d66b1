/*
 * Checks the YAML kit. Completion uses similar YAML files in the project, leaves out files listed
 * in .aiignore, and in a Spring project uses the controllers' request mappings. Its default
 * context collector can be switched by a registry key. Its enricher marks duplicated keys and
 * aliases with no anchor. Its multiline supporter accepts some caret positions and refuses a caret
 * inside a value.
 */
package com.intellij.ml.llm.yaml.completion

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.llm.completion.cloud.cloudEditor
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKit
import com.intellij.ml.llm.completion.cloud.suggest
import com.intellij.ml.llm.completion.cloud.withModelServer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.yaml.YAMLLanguage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class YamlCloudCompletionTest {
  /**
   * A getter, so the kit is looked up again each time it is used.
   */
  private val kit get() = CloudCompletionLanguageKit[YAMLLanguage.INSTANCE]!!

  @Test
  fun `a YAML file is completed with what similar YAML files of the project hold`() = withModelServer {
    val editor = cloudEditor("services:\n  proxy:\n    image: ngi<caret>", "prod.yaml")
    File(editor.project!!.basePath, "base.yaml").writeText("services:\n  web:\n    image: nginx:1.25-alpine\n")
    // base.yaml holds "image: nginx:1.25-alpine", so "ngi" is finished from that file.
    assertEquals("nx:1.25-alpine", suggest(editor))
  }

  @Test
  fun `a YAML file that the project's aiignore lists gives no context`() = withModelServer {
    val editor = cloudEditor("services:\n  proxy:\n    image: ngi<caret>", "prod.yaml")
    File(editor.project!!.basePath, "base.yaml").writeText("services:\n  web:\n    image: nginx:1.25-alpine\n")
    File(editor.project!!.basePath, ".aiignore").writeText("base.yaml\n")
    // The same setup as the previous test, except that .aiignore lists base.yaml, so no context
    // and no suggestion is left.
    assertNull(suggest(editor))
  }

  @Test
  fun `a YAML file of a Spring project gets the project's controllers and services`() = withModelServer {
    val editor = cloudEditor("orders:\n  path: /api/ord<caret>", "application.yaml")
    File(editor.project!!.basePath, "src/shop").mkdirs()
    File(editor.project!!.basePath, "src/shop/OrderController.java").writeText("""
      |package shop;
      |import org.springframework.web.bind.annotation.*;
      |@RestController
      |@RequestMapping("/api/orders")
      |public class OrderController {
      |  @GetMapping("/{id}")
      |  public Order find(@PathVariable long id) { return null; }
      |}
      |""".trimMargin())
    // the controller's mapping is the context that the path goes on with
    assertTrue(suggest(editor)!!.startsWith("ers\")"))
  }

  @Test
  fun `the context collector of lowest order is used unless the registry names another`() {
    // With the key at its default, the YAML kit uses the "IouAndSpring" collector.
    assertEquals("IouAndSpring", kit.contextCollector.id)
    val key = Registry.get("completion.cloud.context.strategy.yaml")
    key.setValue("Recent")
    try {
      assertEquals("RecentlyViewedContextCollector", kit.contextCollector.id)
    }
    finally {
      key.resetToDefault()
    }
  }

  @Test
  fun `duplicated keys and aliases without their anchor in a suggestion are errors`() {
    val editor = cloudEditor("base: &base\n  a: 1\nname: x\n<caret>", "app.yaml")
    val file = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
    // Keeps the location of each correctness error among the enrichment's special ranges.
    fun errors(suggestion: String) = kit.suggestionEnricher.enrich(editor, file, editor.caretModel.offset, suggestion, "", null)
      .specialRanges.filterIsInstance<CorrectnessError>().map { it.location }
    // "name" already appears in the file, so positions 0 to 4, the repeated key, are marked.
    assertEquals(listOf(TextRange(0, 4)), errors("name: y"))
    // Positions 7 to 12 of "other: *nope" are "*nope", an alias with no anchor named nope.
    assertEquals(listOf(TextRange(7, 12)), errors("other: *nope"))
    // The file defines the anchor &base, so the alias *base is accepted.
    assertEquals(emptyList<TextRange>(), errors("other: *base"))
  }

  @Test
  fun `several lines are suggested after a key line, in a block scalar and at file level, not inside a value`() {
    val editor = cloudEditor("script: |\n<caret>", "ci.yaml")
    val file = PsiDocumentManager.getInstance(editor.project!!).getPsiFile(editor.document)!!
    val supporter = YamlMultilineSupporter()
    // After "script: |" the caret is inside a block scalar, and the whole file is passed as the
    // element.
    assertTrue(supporter.isMultilineSuitable(file, editor.document, editor.caretModel.offset))
    val inValue = cloudEditor("name: x<caret>\n", "v.yaml")
    val element = PsiDocumentManager.getInstance(inValue.project!!).getPsiFile(inValue.document)!!.findElementAt(5)!!
    // The element comes from inside the value "x" on the line "name: x", and there several lines
    // are refused.
    assertFalse(supporter.isMultilineSuitable(element, inValue.document, inValue.caretModel.offset))
  }
}
