/*
 * Sends text completion requests by passing the text and language from CloudTextCompletionData to
 * the shared provider client. It suspends until the client answers, then turns the returned list
 * into an array.
 */
package com.intellij.ml.llm.completion.impl

import com.intellij.ml.inline.completion.api.CloudCompletionTextNetworkAPI
import com.intellij.ml.llm.completion.cloud.client.mainEditor.CloudTextCompletionData
import com.intellij.ml.llm.core.clients.AiaLlmProviderClient
import com.intellij.openapi.project.Project

object CloudCompletionTextNetworkImpl : CloudCompletionTextNetworkAPI<CloudTextCompletionData> {
  override suspend fun sendTextCompletionsTask(project: Project, data: CloudTextCompletionData): Array<String> {
    return AiaLlmProviderClient.getClient().sendTextCompleteRequest(project, data.string, data.language).toTypedArray()
  }

}
