package org.jetbrains.completion.full.line.impl.providers

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.testEditor
import kotlinx.coroutines.runBlocking
import nativeserver.NativeCompletionServer
import org.jetbrains.completion.full.line.impl.local.LocalGeneratorsCache
import org.jetbrains.completion.full.line.providers.FullLineCompletionClient
import org.jetbrains.completion.full.line.request.FullLineRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocalNativeServerClientTest {
  private fun request(text: String): FullLineRequest = runBlocking {
    val editor = testEditor(text, "a.php")
    FullLineRequest.of(InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!)!!
  }

  @Test
  fun `the context puts the file's imports first, and a fill-in-the-middle model gets the code below the skipped lines`() = runBlocking {
    val request = request("<?php\necho 1;   \n\$x = <caret>\n// one\n// two\nuse A\\B;\n")
    val client = LocalNativeServerClient("127.0.0.1:1")
    assertEquals("use A\\B;\n<?php\necho 1;\n\$x = ", client.composeContext(request)!!.prefix)
    val model = request.languageKit.modelSettings!!
    model.fimModel = true
    model.fimSettings.nLinesToSkip = 1
    try {
      assertEquals("// two\nuse A\\B;\n", client.composeContext(request)!!.suffix)
    }
    finally {
      model.fimModel = false
      model.fimSettings.nLinesToSkip = 0
    }
  }

  @Test
  fun `a server that cannot be reached blocks the model until the generators are shut down`() = runBlocking {
    val server = NativeCompletionServer.start(0)
    val address = server.address
    server.stop()
    val request = request("<?php\n\$x = <caret>\n")
    val client = LocalNativeServerClient(address)
    assertThrows(java.io.IOException::class.java) { runBlocking { client.complete(client.composeContext(request)!!) } }
    assertTrue(LocalGeneratorsCache.getInstance().hasBlockedDescriptors())
    System.setProperty(LocalNativeServerClient.ADDRESS_KEY, address)
    try {
      assertEquals(emptyList<FullLineCompletionClient>(), FullLineCompletionClient.getSuitable(request))
      LocalGeneratorsCache.getInstance().shutdownAll()
      assertEquals(1, FullLineCompletionClient.getSuitable(request).size)
    }
    finally {
      System.clearProperty(LocalNativeServerClient.ADDRESS_KEY)
    }
  }
}
