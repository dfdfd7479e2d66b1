package com.intellij.ml.llm.completion.cloud

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.ml.llm.completion.cloud.client.ModelClients
import com.intellij.ml.llm.completion.cloud.client.selection.ModelClientSelector
import com.intellij.ml.llm.completion.cloud.inline.CloudInlineCompletionProvider
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import llmserver.ModelServer

/** Runs [block] with the stand-in LLM service on a free loopback port, the address set where the AI core plug-in reads it. */
fun <T> withModelServer(block: (ModelServer) -> T): T {
  // Reading the lazy value loads the clients and strategies once per JVM, before any selection
  // inside block is timed.
  warmUp
  // Port 0 lets the system pick a free port, so the URL is read back from the server rather than
  // built.
  val server = ModelServer.start(0)
  // Set before block runs, so every request it makes reaches this server.
  System.setProperty("llm.server.url", server.url)
  try {
    return block(server)
  }
  finally {
    // Runs even when block throws, so a failed test still frees the port.
    server.stop()
  }
}

/**
 * Client selection gives up after 100 ms; the clients and strategies are loaded beforehand, so that loading
 * their classes in a cold test JVM does not count against it.
 */
private val warmUp: Unit by lazy {
  ModelClients.getClients()
  ModelClientSelector.getStrategies()
  Unit
}

/** An editor of [text] in a new project (caret at `<caret>`). */
fun cloudEditor(text: String, name: String): Editor = testEditor(text, name)

/** What the cloud provider suggests for a direct call at the caret, or null when it is not enabled or has nothing. */
fun suggest(editor: Editor): String? = runBlocking {
  // single() fails if the cloud provider is registered zero times or more than once.
  val provider = InlineCompletionProvider.EP_NAME.extensionList.filterIsInstance<CloudInlineCompletionProvider>().single()
  val event = InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret)
  // A disabled provider gives null rather than an error, which the tests assert on.
  if (!provider.isEnabled(event)) return@runBlocking null
  val variants = provider.getSuggestion(event.toRequest()!!).getVariants()
  // Each variant's elements are joined into one string. The first non-empty one is returned, or
  // null if all are empty.
  variants.map { variant -> variant.elements.toList().joinToString("") { it.text } }.firstOrNull { it.isNotEmpty() }
}
