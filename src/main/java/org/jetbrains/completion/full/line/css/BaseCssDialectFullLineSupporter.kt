/*
 * Gives the CSS dialect supporters their shared defaults: each subclass inherits a place in
 * settings, its enabled state, the plain CSS model, silent model filtering, no string-literal
 * handling and a CSS multiline supporter.
 */
package org.jetbrains.completion.full.line.css

import com.intellij.lang.css.CSSLanguage
import com.intellij.ml.inline.completion.css.utils.CssMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

/**
 * A dialect of CSS (SCSS, Sass) completed by the local CSS model; each dialect brings its lexer, formatter and
 * checks.
 */
abstract class BaseCssDialectFullLineSupporter : BaseFullLineLanguageSupporter() {
  override val showInSettings: Boolean = true

  override val langState: LangState = LangState(true)

  /**
   * Dialects name CSSLanguage rather than their own language in their model settings, so every
   * dialect runs the same CSS model version.
   */
  override val defaultModelSettings: ModelSettings = ModelSettings(CSSLanguage.INSTANCE, modelVersion = "native-llama-bundle")

  override val defaultLanguageSettings: FullLineLanguageSettings = FullLineLanguageSettings(filterModelState = FilterModelState.Silent)

  /**
   * The bundled model is not refreshed when the IDE starts.
   */
  override val shouldRefreshModelOnStartup: Boolean = false

  /**
   * EMPTY means no string-literal handling for the dialects.
   */
  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY

  /**
   * Built on first use and then kept, once per supporter instance.
   */
  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { CssMultilineSupporter() }
}
