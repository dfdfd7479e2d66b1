/*
 * Supplies cloud completion settings for plain text. The default settings store a context strategy
 * name, which falls back to File unless an override is set, and contextCollector later resolves
 * that stored name from languageSettings. Multiline completions are always allowed, and string
 * literals get the EMPTY supporter. Two feature toggles decide whether the kit is experimental and
 * whether Mellum is preferred.
 */
package com.intellij.ml.llm.text.completion.cloud

import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollectorUtils
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionKitSettings
import com.intellij.ml.llm.completion.cloud.kit.CloudCompletionLanguageKitBase
import com.intellij.ml.llm.completion.cloud.settings.FeatureToggles
import com.intellij.ml.llm.text.completion.cloud.context.TextContextCollectorStrategy
import com.intellij.openapi.fileTypes.PlainTextLanguage

internal class TextCloudCompletionLanguageKit : CloudCompletionLanguageKitBase() {
  /**
   * Both the stored name and the lookup fall back to File, which delegates to
   * ContextCollector.EMPTY, so no extra context is collected by default.
   */
  private val defaultCollector: TextContextCollectorStrategy
    get() = TextContextCollectorStrategy.File

  override val defaultLanguageSettings: CloudCompletionKitSettings
    get() = CloudCompletionKitSettings(
      PlainTextLanguage.INSTANCE,
      true,
      // the registry value, when set, overrides the default strategy
      contextCollectionStrategyName = ContextCollectorUtils.selectWithOverrides(
        "completion.cloud.context.strategy.text",
        defaultCollector
      ).id
    )

  override val contextCollector: ContextCollector
    get() = with(ContextCollectorUtils) {
      // Looks up the strategy by the name saved in languageSettings and uses defaultCollector when
      // no strategy matches that name.
      languageSettings.findForNameOrDefault(defaultCollector)
    }

  override val multilineSupporter: MLCompletionMultilineSupporter
    get() = MLCompletionMultilineSupporter.ALWAYS
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    get() = MLCompletionStringLiteralSupporter.EMPTY

  override val isExperimental: Boolean
    get() = !FeatureToggles.completionInTextFileEnabled

  /**
   * The request is ignored, and Mellum is preferred whenever the Grazie toggle for text completion
   * is off.
   */
  override fun prefersMellum(request: CloudCompletionRequest): Boolean = !FeatureToggles.useGrazieForTextCompletionInText
}
