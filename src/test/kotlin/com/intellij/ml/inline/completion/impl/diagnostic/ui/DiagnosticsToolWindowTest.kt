/*
 * Checks that the diagnostics tool window exists only while the diagnostics registry flag is on.
 * When it exists, it must have five tabs in a fixed order, with the completions tab selected.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.util.registry.Registry
import host.createToolWindow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DiagnosticsToolWindowTest {
  @Test
  fun `the diagnostics tool window has its tabs when diagnostics are on`() = runBlocking {
    val project = testEditor("x = 1\n").project!!
    Registry.get("ml.completion.diagnostics.enabled").setValue(false)
    // With the flag off, no tool window is created.
    assertNull(createToolWindow(project, "ML Completion Diagnostics"))
    Registry.get("ml.completion.diagnostics.enabled").setValue(true)
    val toolWindow = createToolWindow(project, "ML Completion Diagnostics")!!
    assertEquals(listOf("Full Logs", "Completions & Edits", "Caches", "Native Servers", "Mocking"), toolWindow.contentManager.contents.map { it.displayName })
    assertEquals("Completions & Edits", toolWindow.contentManager.selectedContent?.displayName)
    // The flag is returned to its default, so later tests do not inherit it.
    Registry.get("ml.completion.diagnostics.enabled").resetToDefault()
  }
}
