/*
 * Covers three diagnostic paths. Logger texts and session events reach registered listeners only
 * until the listeners' disposable is disposed. A mocked response streams its text line by line
 * until it is cleared. The user dump service collects logged events during its run and writes them
 * to a new diagnostics file in the system temp directory.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.diagnostic.userDump.DumpDiagnosticsService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.time.Duration.Companion.milliseconds

class DiagnosticsTest {
  @Test
  fun `logged texts and session events reach the listeners until they are disposed`() {
    val events = mutableListOf<MLCompletionEvent>()
    val disposable = Disposer.newDisposable()
    // The listener is tied to `disposable`, and disposing it removes the listener.
    addMLCompletionEventsListener(object : MLCompletionEventListener {
      override fun onEvent(event: MLCompletionEvent) { events += event }
    }, disposable)
    MLCompletionLogger(Logger.getInstance("test"), MLCompletionLogger.FeatureType.Completion).info("model answered")
    // Session 7 with no second value. The event is built by the lambda that is passed to fire.
    MLCompletionSessionEventsReporter(7, null).fire { ClientSelected("local") }
    Disposer.dispose(disposable)
    // Logged after disposal, so it must not arrive; the final size check of 2 proves this.
    MLCompletionLogger(Logger.getInstance("test"), MLCompletionLogger.FeatureType.Completion).info("not seen")

    assertEquals("model answered", (events[0] as TextMessage).text)
    assertEquals(SessionMessage(7, null, ClientSelected("local")), events[1])
    // A session event also renders as a readable text message.
    assertEquals("Client selected local", events[1].toTextMessage()!!.text)
    assertEquals(2, events.size)
  }

  @Test
  fun `mocked responses stream their text in the chosen chunks until cleared`() = runBlocking {
    val mock = MLCompletionDiagnosticsMockService.getInstance()
    // Line-by-line streaming with a 1 ms pause yields one chunk per line. The first chunk keeps
    // its line break.
    mock.addMockResponse("a = 1\nb = 2", MLCompletionDiagnosticsMockService.StreamingMode.LineByLine(1.milliseconds))
    // `single` asserts that exactly one mocked response is registered. Its data flow is collected
    // in full.
    assertEquals(listOf("a = 1\n", "b = 2"), mock.mockedResponse!!.single().data.toList().map { it.proposal })
    mock.clearMock()
    assertNull(mock.mockedResponse)
  }

  @Test
  fun `the user dump collects the events of its window and writes them to a file`() = runTest {
    // Existing diagnostics files are recorded first, so only the file written by this run is
    // examined.
    val before = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("diagnostics") }!!.toSet()
    val job = DumpDiagnosticsService(backgroundScope).launch()
    // Runs the launched work up to its first suspension, so collection has started before the line
    // below is logged.
    testScheduler.runCurrent()
    MLCompletionLogger(Logger.getInstance("test"), MLCompletionLogger.FeatureType.Completion).info("collected line")
    // Waits for the dump to finish. Under runTest, any delays it makes pass in virtual time.
    job.join()
    val written = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("diagnostics") }!!.toSet() - before
    assertTrue(written.single().readText().contains("collected line"))
  }
}
