/*
 * Tests LocalNativeServerClient in three areas: how composeContext turns a PHP request into a
 * prefix and a suffix, and how model generators are kept in LocalGeneratorsCache. It also checks
 * that a model whose server went down is held back until its restart delay has passed, and that
 * the native servers diagnostics window reports a failed channel. request() builds a
 * FullLineRequest from a test editor in a file named a.php. endRestartDelays() runs after each
 * test, so a delay set by one test does not hide the client in the next.
 */
package org.jetbrains.completion.full.line.impl.providers

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.ml.inline.completion.impl.diagnostic.ui.server.NativeServerWindow
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.openapi.util.Disposer
import host.describeComponent
import kotlinx.coroutines.runBlocking
import nativeserver.NativeCompletionServer
import org.jetbrains.completion.full.line.impl.local.LocalGeneratorsCache
import org.jetbrains.completion.full.line.language.localModelDescriptor
import org.jetbrains.completion.full.line.providers.FullLineCompletionClient
import org.jetbrains.completion.full.line.request.FullLineRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocalNativeServerClientTest {
  /**
   * Both !! turn a request that cannot be built into a test failure instead of a null.
   */
  private fun request(text: String): FullLineRequest = runBlocking {
    val editor = testEditor(text, "a.php")
    FullLineRequest.of(InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret).toRequest()!!)!!
  }

  @Test
  fun `the context puts the file's imports first, and a fill-in-the-middle model gets the code below the skipped lines`() = runBlocking {
    // The caret follows `$x = `. Below it are two comment lines and a `use` import, and the `echo`
    // line carries trailing spaces.
    val request = request("<?php\necho 1;   \n\$x = <caret>\n// one\n// two\nuse A\\B;\n")
    // No server listens at this address, so composing the context must not need one.
    val client = LocalNativeServerClient("127.0.0.1:1")
    // The import is moved to the front of the prefix, and the trailing spaces after "echo 1;" are
    // gone.
    assertEquals("use A\\B;\n<?php\necho 1;\n\$x = ", client.composeContext(request)!!.prefix)
    val model = request.languageKit.modelSettings!!
    model.fimModel = true
    // With fill-in-the-middle on and one line to skip, the suffix starts after "// one", the first
    // line below the caret.
    model.fimSettings.nLinesToSkip = 1
    try {
      assertEquals("// two\nuse A\\B;\n", client.composeContext(request)!!.suffix)
    }
    finally {
      model.fimModel = false
      model.fimSettings.nLinesToSkip = 0
    }
  }

  @AfterEach
  fun endRestartDelays() = LocalGeneratorsCache.getInstance().storage.setCurrentTimeToProhibitLaunchUntil()

  @Test
  fun `a model's generator is reused, and once its server cannot be reached the model is not asked until the restart delay has passed`() = runBlocking {
    val server = NativeCompletionServer.start(0)
    val address = server.address
    val request = request("<?php\n\$x = <caret>\n")
    val client = LocalNativeServerClient(address)
    val storage = LocalGeneratorsCache.getInstance().storage
    val descriptor = request.languageKit.modelSettings!!.localModelDescriptor
    client.complete(client.composeContext(request)!!)
    // The first complete() leaves a generator in the cache under the model's descriptor.
    val generator = storage.get(descriptor)!!.generator
    client.complete(client.composeContext(request)!!)
    // A second request for the same model must reuse that same generator instance.
    assertSame(generator, storage.get(descriptor)!!.generator)
    server.stop()
    // With the server stopped, complete() must fail with an IOException, and the generator must
    // then be dead (next line).
    assertThrows(java.io.IOException::class.java) { runBlocking { client.complete(client.composeContext(request)!!) } }
    assertFalse(generator.isAlive)
    System.setProperty(LocalNativeServerClient.ADDRESS_KEY, address)
    try {
      // With the address set, getSuitable() still offers no client while the restart delay is
      // running.
      assertEquals(emptyList<FullLineCompletionClient>(), FullLineCompletionClient.getSuitable(request))
      storage.setCurrentTimeToProhibitLaunchUntil()
      // Once the delay is lifted, the same request gets exactly one suitable client.
      assertEquals(1, FullLineCompletionClient.getSuitable(request).size)
    }
    finally {
      System.clearProperty(LocalNativeServerClient.ADDRESS_KEY)
    }
  }

  @Test
  fun `the native servers tab shows the address that a model's generator talks to and its failure`() = runBlocking {
    // The window is created before the failing request whose state it is then expected to show.
    val window = NativeServerWindow()
    val server = NativeCompletionServer.start(0)
    // The server is stopped at once so that its address cannot be reached.
    server.stop()
    val client = LocalNativeServerClient(server.address)
    val request = request("<?php\n\$x = <caret>\n")
    assertThrows(java.io.IOException::class.java) { runBlocking { client.complete(client.composeContext(request)!!) } }
    val shown = describeComponent(window.component)
    // The window's text is read before it is disposed.
    Disposer.dispose(window)
    assertTrue("gRPC channel state: TRANSIENT_FAILURE; label: Address: ${server.address}" in shown, shown)
  }
}
