package org.jetbrains.completion.full.line.language

import com.intellij.lang.Language
import org.jetbrains.completion.full.line.LocalModelDescriptor

/**
 * The local model of a language: its version and whether retrieval feeds its context. Experiments may change the
 * version of the model that is run and make it a fill-in-the-middle model, which is given the code after the caret too.
 */
class ModelSettings(
  val language: Language,
  modelVersion: String,
  val enableRag: Boolean = false,
  val ragSettings: RAGSettings = RAGSettings(false),
  /** The model ships with the IDE. */
  val bundled: Boolean = false,
  val uast: String? = null,
  val supportsTokenStreaming: Boolean = false,
  val modelPrefix: String? = null,
) {
  /**
   * Starts as the given version; an experiment may replace it, which also changes
   * localModelDescriptor.
   */
  var nativeLLaMAVersion: String = modelVersion

  /**
   * When true, the client also sends the code after the caret as the suffix.
   */
  var fimModel: Boolean = false

  /**
   * Read only when fimModel is true.
   */
  val fimSettings: FimSettings = FimSettings()
}

/**
 * The code after the caret that a fill-in-the-middle model gets: it starts [nLinesToSkip] lines below the caret's
 * line.
 */
class FimSettings(var nLinesToSkip: Int = 0)

/** The local model that these settings run. */
val ModelSettings.localModelDescriptor: LocalModelDescriptor
  get() = LocalModelDescriptor(language.id, nativeLLaMAVersion)
