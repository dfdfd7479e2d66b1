/*
 * Runs the full line inline completion provider end to end against a native completion server
 * started before each test. start() points the `full.line.native.server.address` property at that
 * server, switches full line on and raises the silent computation limit. stop() shuts the server
 * down and clears the property. suggest() fires a direct-call event on a test editor built from
 * the text with its caret marker. It returns the first variant whose joined element texts are not
 * empty, or null when the provider is disabled for the event.
 */
package org.jetbrains.completion.full.line.impl.platform.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.ml.inline.completion.impl.testEditor
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import nativeserver.NativeCompletionServer
import org.jetbrains.completion.full.line.settings.FullLineSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class FullLineInlineCompletionProviderTest {
  private val php = """
    |<?php
    |function greet(${'$'}name) {
    |    echo "Hello, " . ${'$'}name . "!\n";
    |}
    |
    |function farewell(${'$'}name) {
    |    echo "Hello, <caret>
    |""".trimMargin()

  private lateinit var server: NativeCompletionServer

  @BeforeEach
  fun start() {
    // The address handed to the provider is read back from the started server rather than fixed,
    // so the tests depend on no particular port.
    server = NativeCompletionServer.start(0)
    System.setProperty("full.line.native.server.address", server.address)
    FullLineSettings.getInstance().settingsState.enable = true
    // The first request loads the engine's classes, which takes longer than a shown result may.
    FullLineSettings.getInstance().settingsState.silentComputationAfterMs = 60_000
  }

  @AfterEach
  fun stop() {
    server.stop()
    // Only the address is cleared; the enable switch and the silent computation limit stay as the
    // tests left them.
    System.clearProperty("full.line.native.server.address")
  }

  private fun suggest(text: String, fileName: String = "greeter.php"): String? = runBlocking {
    val editor = testEditor(text, fileName)
    // single() fails the test unless exactly one provider of this class is registered.
    val provider = InlineCompletionProvider.EP_NAME.extensionList.filterIsInstance<FullLineInlineCompletionProvider>().single()
    val event = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret)
    // Returning null here is what the third test checks, both with full line switched off and with
    // no usable address.
    if (!provider.isEnabled(event)) return@runBlocking null
    val variants = provider.getSuggestion(event.toRequest()!!).getVariants()
    // A variant's elements are joined into one string and empty variants are skipped, so null also
    // means every variant came back empty.
    variants.map { variant -> variant.elements.toList().joinToString("") { it.text } }.firstOrNull { it.isNotEmpty() }
  }

  @Test
  fun `a php file gets the rest of the line from the native server`() {
    // The expected text repeats the rest of greet's echo line after "Hello, ", which stands right
    // above the caret.
    assertEquals("\" . \$name . \"!\\n\";", suggest(php))
  }

  @Test
  fun `go and html files get the rest of the line through their own supporters`() {
    val go = "package main\n\nfunc greet(name string) {\n\tprintln(\"Hello, \" + name)\n}\n\nfunc bye(name string) {\n\tprintln(\"Hello, <caret>\n"
    // As with PHP, the expected text finishes the line the way the same-shaped line above it ends.
    assertEquals("\" + name)", suggest(go, "main.go"))
    val html = "<ul>\n  <li><a href=\"/home\">Home</a></li>\n  <li><a href=\"/<caret>"
    assertEquals("home\">Home</a></li>", suggest(html, "index.html"))
  }

  @Test
  fun `no suggestion with full line switched off or without a server`() {
    FullLineSettings.getInstance().settingsState.enable = false
    assertNull(suggest(php))
    FullLineSettings.getInstance().settingsState.enable = true
    // With the setting back on, only the address that was just set to empty differs from the first
    // test, so this null comes from the server address; stop() clears the property afterwards.
    System.setProperty("full.line.native.server.address", "")
    assertNull(suggest(php))
  }
}
