/*
 * Reports where a language's local model stands, from its model settings and a shared record of
 * downloads in progress. getState checks in a fixed order, so a bundled model reads BUNDLED even
 * if installed, and an installed one reads DOWNLOADED even while still marked as downloading.
 */
package org.jetbrains.completion.full.line.impl.local.files

import com.intellij.lang.Language
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.language.localModelDescriptor
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter

/**
 * Where a language's local model is: shipped with the IDE, installed, being downloaded, to be downloaded, or not
 * to be had (no supporter or no model).
 */
enum class LocalModelsShipmentState {
  BUNDLED, DOWNLOADED, DOWNLOADING, AVAILABLE_TO_DOWNLOAD, UNAVAILABLE;

  companion object {
    /**
     * Concurrent set of descriptors with a download in progress, shared by every caller; marked by
     * downloadingStarted and cleared by downloadFinished.
     */
    private val downloading = ConcurrentHashMap.newKeySet<LocalModelDescriptor>()

    fun getState(language: Language): LocalModelsShipmentState {
      val settings = FullLineLanguageSupporter.modelSettingsFor(language) ?: return UNAVAILABLE
      val descriptor = settings.localModelDescriptor
      return when {
        settings.bundled -> BUNDLED
        LocalModelsFilesService.getInstance().isInstalled(descriptor) -> DOWNLOADED
        descriptor in downloading -> DOWNLOADING
        else -> AVAILABLE_TO_DOWNLOAD
      }
    }

    fun downloadingStarted(language: Language) {
      // A language with no model settings leaves the set unchanged.
      FullLineLanguageSupporter.modelSettingsFor(language)?.localModelDescriptor?.let { downloading += it }
    }

    fun downloadFinished(descriptor: LocalModelDescriptor) {
      // Afterwards getState gives DOWNLOADED if the files are installed, otherwise
      // AVAILABLE_TO_DOWNLOAD again.
      downloading -= descriptor
    }
  }
}
