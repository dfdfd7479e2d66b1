package com.intellij.ml.llm.completion.cloud.kit.universal

import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry

/** Universal completion for any language.
 *
 * The expected use case for this kit is when no specific kit is available ([CloudCompletionLanguageKit.get] failed to return a specific kit).
 */
class UniversalCloudCompletionKit : CloudCompletionLanguageKitBase() {
  /**
   * Language.ANY stands for every language this kit handles, since it is the fallback for
   * unmatched ones.
   */
  override val defaultLanguageSettings: CloudCompletionKitSettings get() = CloudCompletionKitSettings(Language.ANY, isEnabledByDefault = true)

  /**
   * Recently viewed files give context without relying on any language-specific parsing.
   */
  override val contextCollector: ContextCollector by lazy { RecentlyViewedContextCollector }

  /**
   * Read on every access, so toggling the registry key takes effect without a restart.
   */
  private val forceMellum: Boolean get() = Registry.`is`("completion.cloud.forceMellumForUnknownLanguages", false)

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() = MLCompletionMultilineSupporter.ALWAYS

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY

  /** If [forceMellum] is enabled, prefer Mellum always.
   * Otherwise prefer Mellum only for languages known to [MellumRouting].
   */
  override fun prefersMellum(request: CloudCompletionRequest) = forceMellum || run {
    // The routing service's sets are loaded lazily, so the first call pays the resource read.
    service<MellumRouting>().isLanguageKnown(request)
  }
}
