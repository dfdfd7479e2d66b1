package org.jetbrains.completion.full.line.impl.local.files

/**
 * Whether a language's local model may be downloaded without asking the user.
 */
enum class DownloadModelConsentPolicy(val displayName: String, val description: String) {
  /**
   * The display texts are literal here and are not read from FullLineBundle.
   */
  AUTOMATICALLY("Automatically", "Models of enabled languages are downloaded when they are needed"),
  MANUALLY("Manually", "Models are downloaded only from the settings page"),
  ASK_BEFORE_DOWNLOAD("Ask before download", "A notification asks before a model is downloaded"),
}
