/*
 * Decides whether a cloud completion request goes ahead and, if it does, collects its prompt
 * context while splitting the debounce delay into two halves. assembleContextWithDelayIfNeeded
 * first calls debounceTriggerModel, which either consults the trigger model or, when the registry
 * flag is off, waits out the first half. It then composes the context while the second half runs
 * at the same time. Each outcome is reported to the request's session logger, and
 * createContextMessage turns the collected context into the logged message.
 */
package com.intellij.ml.llm.completion.cloud.execution

import com.intellij.ml.inline.completion.execution.MLCompletionContext
import com.intellij.ml.inline.completion.impl.diagnostic.ContextMessage
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger.FeatureType
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelBypassed
import com.intellij.ml.inline.completion.impl.diagnostic.TriggerModelInferred
import com.intellij.ml.inline.completion.trigger.TriggerModel
import com.intellij.ml.inline.completion.trigger.TriggerModelBypassReason
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.client.CloudCompletionClient
import com.intellij.ml.llm.completion.cloud.client.mainEditor.prompts.ThirdPartyPromptContext
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CloudCompletionContext
import com.intellij.ml.llm.completion.cloud.inline.CloudCompletionDebounce
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CloudCompletionContextAssembler {

  /**
   * Returns NotTriggered when the trigger model says to skip or when the client composes no
   * context; otherwise it returns Collected with the context.
   */
  suspend fun <Context : MLCompletionContext> assembleContextWithDelayIfNeeded(request: CloudCompletionRequest, client: CloudCompletionClient<Context>): MaybeContext<Context> {
    val debounceDelayOrSkip = CloudCompletionDebounce.contextCollectionDebounce(request.parameters.inlineRequest)

    val shouldSkip = debounceTriggerModel(request, debounceDelayOrSkip)
    if (shouldSkip) {
      return MaybeContext.NotTriggered()
    }


    // With a 200 ms debounce, a 60 ms composeContext call still keeps the scope open until the 100
    // ms delay ends, while a 150 ms call sets the pace by itself; time measures only the compose
    // call.
    val (context, time) = coroutineScope {
      // the scope also waits for the remaining half of the debounce delay
      launch { delay(debounceDelayOrSkip / 2) }
      measureTimedValue { client.composeContext(request) }
    }
    if (context == null) return MaybeContext.NotTriggered()

    MLCompletionLogger(logger<CloudCompletionContextAssembler>(), FeatureType.Completion).debug("Chosen context collector: ${request.languageKit.contextCollector.id}")
    request.sessionLogger.fire { createContextMessage(context, time) }

    return MaybeContext.Collected(context)
  }

  /**
   * Returns true when the request should be skipped. Only an Available trigger-model response can
   * return true; every Unavailable case and the disabled registry flag return false, so the
   * request goes on, and each case fires its own bypass reason.
   */
  internal suspend fun debounceTriggerModel(request: CloudCompletionRequest, debounceDelayOrSkip: Duration): Boolean {
    return if (Registry.`is`("completion.cloud.use.trigger.model")) {
      // The closure receives the debounce delay and the request, and it yields the response
      // together with its duration.
      val (triggerModelResponse, duration) = coroutineScope(CloudCompletionContextAssemblerDebounceTriggerModelClosure2(debounceDelayOrSkip, request))

      return when (triggerModelResponse) {
        is TriggerModel.Response.Available -> {
          request.sessionLogger.fire { TriggerModelInferred(triggerModelResponse, duration) }
          triggerModelResponse.skip
        }
        is TriggerModel.Response.Unavailable.FailedToLoad -> {request.sessionLogger.fire { TriggerModelBypassed(TriggerModelBypassReason.FAILED_TO_LOAD) }; false }
        TriggerModel.Response.Unavailable.Loading -> { request.sessionLogger.fire { TriggerModelBypassed(TriggerModelBypassReason.LOADING) }; false }
        TriggerModel.Response.Unavailable.UnavailableFeatures -> { request.sessionLogger.fire { TriggerModelBypassed(TriggerModelBypassReason.UNAVAILABLE_FEATURES) }; false }
        // DirectCall is logged under the MUTED bypass reason.
        TriggerModel.Response.Unavailable.DirectCall -> { request.sessionLogger.fire { TriggerModelBypassed(TriggerModelBypassReason.MUTED) }; false }
        TriggerModel.Response.Unavailable.UnavailableLanguage -> { request.sessionLogger.fire { TriggerModelBypassed(TriggerModelBypassReason.UNAVAILABLE_LANGUAGE) }; false }
      }
    } else {
      request.sessionLogger.fire { TriggerModelBypassed(TriggerModelBypassReason.DISABLED) }
      // Without the trigger model, the first half of the debounce is spent here, so this wait and
      // the caller's wait together add up to the full delay.
      delay(debounceDelayOrSkip / 2)
      false
    }
  }

  /**
   * A language kit with no trigger model yields UnavailableLanguage, which debounceTriggerModel
   * treats as a bypass rather than a skip.
   */
  suspend fun runTriggerModel(request: CloudCompletionRequest) : TriggerModel.Response = request.languageKit.triggerModel?.run(request.parameters.inlineRequest.event, request.parameters.editor) ?: TriggerModel.Response.Unavailable.UnavailableLanguage


  private fun createContextMessage(context: MLCompletionContext, timeToAssemble: Duration): ContextMessage =
    when (context) {
      is ThirdPartyPromptContext -> {
        // A third-party prompt carries no file path, so it is logged under the fixed name
        // Prompt.txt, and a missing suffix becomes empty.
        ContextMessage(timeToAssemble, context.prompt, context.suffix ?: "", "Prompt.txt", emptyList())
      }
      is CloudCompletionContext -> {
        // Each item's label joins origin and name with no separator, and its last field is always
        // 0.
        ContextMessage(timeToAssemble, context.prefix.string, context.suffix.string, context.filepath.string, context.items.map { item ->
          ContextMessage.Item(item.filepath, item.origin + item.name, item.content, 0)
        })
      }
      else -> ContextMessage(timeToAssemble, "", "", "", emptyList())
    }
}
