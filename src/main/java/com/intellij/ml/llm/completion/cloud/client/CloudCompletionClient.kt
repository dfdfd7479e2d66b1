/*
 * Defines a cloud completion client that produces streaming proposals, and a companion that picks
 * the client for a request. It uses a registered test client first, then a diagnostics-mocked
 * response, and otherwise ModelClientSelector. The test client is shared companion state, cleared
 * when its disposable is disposed.
 */
package com.intellij.ml.llm.completion.cloud.client

import com.intellij.ml.inline.completion.execution.MLCompletionClient
import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.kit.StreamingPolicy
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.mainEditor.MockedCloudCompletionService
import com.intellij.ml.llm.completion.cloud.client.selection.ModelClientSelector
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.util.application
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

interface CloudCompletionClient<Context : MLCompletionContext> : MLCompletionClient<Context, CloudCompletionRequest> {
  /**
   * Implementations get null unless they override this.
   */
  fun getStreamingPolicy(): StreamingPolicy? = null

  suspend fun getVariants(context: Context): List<StreamingProposal>?

  companion object {
    @TestOnly
    fun registerTestClient(provider: CloudCompletionClient<*>, disposable: Disposable) {
      // Only one test client may be registered at a time, so a second registration before disposal
      // fails here.
      check(testClient == null)
      testClient = provider
      disposable.whenDisposed {
        testClient = null
      }
    }

    // Unlike get, this also requires unit test mode.
    internal fun isMockedByTests(): Boolean = application.isUnitTestMode && testClient != null

    @ApiStatus.Internal
    suspend fun get(request: CloudCompletionRequest): CloudCompletionClient<*>? {
      // Reads the field once so the null check and the return see the same value.
      val testClient = testClient
      if (testClient != null) {
        return testClient
      }
      val mockedResponse = MLCompletionDiagnosticsMockService.getInstance().mockedResponse
      // A non-null mocked response is wrapped in MockedCloudCompletionService, so the result can
      // be null only when ModelClientSelector.select returns null.
      return mockedResponse?.let { MockedCloudCompletionService(it) } ?: ModelClientSelector.select(request)
    }

    private var testClient: CloudCompletionClient<*>? = null
  }
}
