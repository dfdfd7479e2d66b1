package org.jetbrains.completion.full.line.language.supporters

import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKitBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import org.jetbrains.completion.full.line.language.ModelSettings

/**
 * A supporter declares its defaults; the settings in use are those defaults with the user's experiment applied,
 * made once.
 */
abstract class BaseFullLineLanguageSupporter : MLCompletionLanguageKitBase(), FullLineLanguageSupporter {
  abstract val defaultModelSettings: ModelSettings

  abstract val defaultLanguageSettings: FullLineLanguageSettings

  /** Whether the model is downloaded again at start when a newer one is out. */
  abstract val shouldRefreshModelOnStartup: Boolean

  /**
   * The experiment's setup is applied to the object that defaultModelSettings returns, once, on
   * the first read.
   */
  override val modelSettings: ModelSettings by lazy {
    defaultModelSettings.also { settings ->
      with(FullLineLanguageSupporter.getExperimentState(settings.language)) { settings.modelSettingsSetup() }
    }
  }

  /** A file of [fileType] made from [text], the way the language's checks parse a suggestion. */
  open fun createFileFromText(name: String, fileType: FileType, text: String, project: Project): PsiFile =
    PsiFileFactory.getInstance(project).createFileFromText(name, fileType, text)

  override val languageSettings: FullLineLanguageSettings by lazy {
    // The experiment is looked up by the language of defaultModelSettings and applied once, on the
    // first read.
    defaultLanguageSettings.copy().also { it.updateInExperiment(defaultModelSettings.language) }
  }
}
