package com.intellij.ml.llm.completion.cloud

import com.intellij.ml.inline.completion.impl.cache.MLInlineCompletionCacheController
import com.intellij.ml.llm.core.settings.LLMSettingsManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CloudInlineCompletionProviderTest {
  private val python = """
    |def circle_area(radius):
    |    return 3.14 * radius ** 2
    |
    |print(circle_area(2))
    |print(circle_ar<caret>
    |""".trimMargin()

  private val kotlin = """
    |class Greeter(val name: String) {
    |    fun greet() = "Hello, ${'$'}name!"
    |}
    |
    |fun main() {
    |    println(Greeter("Kotlin").greet())
    |    println(Greeter("World").gr<caret>
    |}
    |""".trimMargin()

  @Test
  fun `python and kotlin files get the continuation that the file's own text suggests`() = withModelServer {
    // Each answer continues the partial name at the caret with the call seen earlier in the same
    // file, e.g. "circle_ar" + "ea(2))".
    assertEquals("ea(2))", suggest(cloudEditor(python, "shapes.py")))
    assertEquals("eet())", suggest(cloudEditor(kotlin, "Greeter.kt")))
  }

  @Test
  fun `no suggestion with completion switched off or for an ignored extension`() = withModelServer {
    val settings = LLMSettingsManager.getInstance()
    // Switched off before the request. The finally block switches it back on so later tests find
    // completion enabled.
    settings.isInlineCompletionEnabledState.set(false)
    try {
      assertNull(suggest(cloudEditor(python, "shapes.py")))
    }
    finally {
      settings.isInlineCompletionEnabledState.set(true)
    }
    // A bare "txt" and a "*.py" pattern are mixed. Only .py becomes ignored, so the Kotlin file
    // still completes.
    settings.setIgnoredCompletionExtensions("txt; *.py")
    try {
      assertNull(suggest(cloudEditor(python, "shapes.py")))
      assertEquals("eet())", suggest(cloudEditor(kotlin, "Greeter.kt")))
    }
    finally {
      // An empty pattern ignores no extension.
      settings.setIgnoredCompletionExtensions("")
    }
  }

  @Test
  fun `a request at a place answered before is served from the cache without the service`() {
    val editor = cloudEditor(python, "cached.py")
    // The first request runs while the server is up and fills the cache.
    assertEquals("ea(2))", withModelServer { suggest(editor) })
    // The server has stopped by now, so this answer can only come from the cache.
    assertEquals("ea(2))", suggest(editor))
  }

  @Test
  fun `the cloud cache's controller lists the cached proposals and its reset empties the cache`() {
    val editor = cloudEditor(python, "reset.py")
    assertEquals("ea(2))", withModelServer { suggest(editor) })
    assertTrue("ea(2))" in MLInlineCompletionCacheController.getAllRawCacheItems().map { it.second.suggestion })
    MLInlineCompletionCacheController.invalidateAllCaches()
    assertEquals(emptyList<Any>(), MLInlineCompletionCacheController.getAllRawCacheItems())
    // After invalidation there is neither a cache entry nor a server, so there is no suggestion.
    assertNull(suggest(editor))
  }
}
