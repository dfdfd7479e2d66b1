/*
 * Client that answers every request with the proposals given at construction, without building
 * real context or contacting a server.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.privacy.PString

class MockedCloudCompletionService(private val proposals: List<StreamingProposal>) : MainEditorCloudCompletionClient {
  override val name: String = "Mock"

  /**
   * Ignores the context and returns the same list on each call.
   */
  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    return proposals
  }

  /**
   * Three empty strings and no context items; only the request's snapshot is kept.
   */
  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext =
    CloudCompletionContext(PString.EMPTY, PString.EMPTY, PString.EMPTY, emptyList(), request.snapshot())
}
