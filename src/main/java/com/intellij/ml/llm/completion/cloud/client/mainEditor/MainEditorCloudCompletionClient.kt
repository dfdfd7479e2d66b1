/*
 * Binds the generic cloud completion client to the main editor context type and supplies a default
 * way to build that context from a request.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext

interface MainEditorCloudCompletionClient : CloudCompletionClient<CloudCompletionContext> {
    /**
     * The default delegates fully to composeFrom; the nullable return lets an override report that
     * no context exists.
     */
    override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext? =
        CloudCompletionContext.composeFrom(request)
}
