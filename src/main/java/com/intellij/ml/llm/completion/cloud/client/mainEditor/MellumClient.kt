package com.intellij.ml.llm.completion.cloud.client.mainEditor

import ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams
import ai.grazie.gen.tasks.code.complete.mellum.ContextItem
import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.DetailsHolder
import com.intellij.ml.inline.completion.impl.MLCompletionProposalsDetails
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.CloudStopReason
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.context.mainEditor.SimpleCloudCompletionTokenizer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.TokenizerAwareContextComposer
import com.intellij.ml.llm.completion.cloud.context.mainEditor.toCloudContext
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.ml.llm.completion.impl.CloudCompletionMellumNetworkImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicReference

/**
 * Upper bound on tokens for the assembled context.
 */
private const val tokenLimit: Int = 8000
private const val maxContextFiles: Int = 12

/**
 * The vendor's code model: the first line of a completion and the rest arrive as separate messages, each
 * followed by the verdict of the server's control model.
 */
object MellumClient : MainEditorCloudCompletionClient {
  override val name: String = "Mellum"

  val json: Json = Json { ignoreUnknownKeys = true }

  override suspend fun composeContext(request: CloudCompletionRequest): CloudCompletionContext {
    val (data, snapshot) = TokenizerAwareContextComposer(SimpleCloudCompletionTokenizer(), tokenLimit, maxContextFiles).compose(request)
    return data.toCloudContext(snapshot)
  }

  override suspend fun getVariants(context: CloudCompletionContext): List<StreamingProposal> {
    val params = CodeCompleteMellumTaskParams(
      prefix = context.prefix.string,
      suffix = context.suffix.string,
      filepath = context.filepath.string,
      context = context.items.map { ContextItem(it.filepath, it.content) },
      multiline = context.requestSnapshot.multiLine.isApplicable,
    )
    val stream = CloudCompletionMellumNetworkImpl.sendMellumCompletionTask(context.requestSnapshot.project, params)
    val controlModelState = controlModelState(context)
    return listOf(StreamingProposal(processMessages(stream, controlModelState, waitForControl = controlModelState != ControlModelState.OFF)))
  }

  /** The server's control model is obeyed as the language settings say, unless the registry overrides it. */
  private fun controlModelState(context: CloudCompletionContext): ControlModelState =
    when (FeatureToggles.serverControlModelOverrideUsage) {
      true -> ControlModelState.ON
      false -> ControlModelState.OFF
      null -> context.requestSnapshot.languageKit.languageSettings.controlModelState
    }

  private fun processMessages(stream: Flow<Any?>, controlModelState: ControlModelState, waitForControl: Boolean): Flow<StreamingProposal.Data> {
    val messages = MellumClientProcessMessagesInlinedMapClosure(MellumClientGetVariantsInlinedFilterIsInstanceClosure(stream))
    return flow {
      MellumClientProcessMessagesInlinedTransformClosure(
        messages,
        AtomicReference(null), AtomicReference(null), AtomicReference(null), AtomicReference(null),
        AtomicReference(null), AtomicReference(null),
        controlModelState, waitForControl,
      ).invoke(this)
    }
  }

  /** A part may be sent once it has arrived, and, when the control model is waited for, its verdict too. */
  fun processMessagesReadyForEmit(waitForControl: Boolean, completion: MellumMessage.Completion?, filter: MellumMessage.Filter?): Boolean =
    completion != null && (!waitForControl || filter != null)

  /**
   * The details of a streamed part: a part the control model rejected is marked for the pipeline's control model
   * filter when the control model is on; when it is silent, the verdict is not acted on.
   */
  @Suppress("UNUSED_PARAMETER")
  fun buildDetailsHolder(
    completion: String,
    meta: Map<String, String>?,
    filter: MellumMessage.Filter?,
    controlModelState: ControlModelState,
    stopReason: AtomicReference<CloudStopReason?>,
    llmFamily: AtomicReference<String?>,
  ): DetailsHolder = MLCompletionProposalsDetails().also { details ->
    if (filter != null && controlModelState == ControlModelState.ON) {
      details[MLCompletionProposalsDetails.CLOUD_FILTER_MODEL_FILTERED] = !filter.passed
    }
  }
}
