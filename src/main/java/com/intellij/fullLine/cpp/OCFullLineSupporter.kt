/*
 * Configures full-line completion for OCLanguage: text becomes a code fragment rather than a file,
 * formatting goes through OCCodeFormatter, and the language starts disabled and hidden from
 * settings. The default model settings turn RAG on at the model level but leave ragSettings
 * disabled with caching on. The enricher, import fixer, pipeline configurator and multiline
 * supporter are created lazily, on first access.
 */
package com.intellij.fullLine.cpp

import com.intellij.ml.inline.completion.cpp.OCImportFixer
import com.intellij.ml.inline.completion.cpp.OCMultilineSupporter
import com.intellij.ml.inline.completion.cpp.OCPipelineConfigurator
import com.intellij.ml.inline.completion.cpp.OCSuggestionEnricher
import com.intellij.ml.inline.completion.features.autoimport.ImportFixer
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.PlatformUtils
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.util.OCElementFactory
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.LangState
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSettings

internal class OCFullLineSupporter : BaseFullLineLanguageSupporter() {
  override fun createFileFromText(name: String, fileType: FileType, text: String, project: Project): PsiFile {
    // The name and fileType arguments are ignored, and the result is a code fragment, not a file
    // on disk.
    return OCElementFactory.codeFragment(text, project, null, true, false)
  }

  override val showInSettings: Boolean = false

  override val formatterFactory: (TextFormatter) -> CodeFormatter = { OCCodeFormatter(it) }

  /**
   * Starts disabled; since showInSettings is false, the user cannot switch it on in the settings
   * UI.
   */
  override val langState: LangState = LangState(enabled = false)

  override val defaultModelSettings: ModelSettings = ModelSettings(
    language = OCLanguage.getInstance(),
    modelVersion = "0.1.47-native-llama-bundle",
    enableRag = true,
    ragSettings = RAGSettings(enabled = false, useCache = true)
  )

  override val defaultLanguageSettings: FullLineLanguageSettings = FullLineLanguageSettings(
    filterModelState = FilterModelState.UseDefault
  )

  override val stringLiteralSupporter: MLCompletionStringLiteralSupporter = MLCompletionStringLiteralSupporter.EMPTY

  /**
   * Refreshes the model at startup only when running in a CIDR-based IDE.
   */
  override val shouldRefreshModelOnStartup: Boolean = PlatformUtils.isCidr()

  /**
   * The enricher is given the EMPTY string-literal supporter declared above.
   */
  override val suggestionEnricher: SuggestionEnricherBase by lazy { OCSuggestionEnricher(stringLiteralSupporter) }

  override val importFixer: ImportFixer by lazy { OCImportFixer() }

  override val pipelineConfigurator: MLCompletionPipelineConfigurator by lazy { OCPipelineConfigurator }

  override val multilineSupporter: MLCompletionMultilineSupporter by lazy { OCMultilineSupporter() }
}
