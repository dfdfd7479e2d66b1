package com.intellij.ml.llm.completion.cloud.kit.universal

import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

import java.io.BufferedReader
import java.io.InputStreamReader

import org.jetbrains.annotations.ApiStatus

/**
 * A service that provides a means to route universal completion to Mellum
 */
@Service
internal class MellumRouting {
  /**
   * Loaded once on first use; a missing or unreadable resource leaves the set empty, so no
   * extension is known.
   */
  private val knownLanguages: Set<String> by lazy { loadKnownLanguages() }
  private val mellumWebLanguages: Set<String> by lazy { loadMellumWebLanguages() }

  /**
   * @return true if the extension of the request's file is listed in the known languages resource
   */
  fun isLanguageKnown(request: CloudCompletionRequest): Boolean {
    // A request without a backing file, or a file with no extension, is never treated as known.
    val extension = request.parameters.editor.virtualFile?.extension ?: return false
    // Matching is exact and case-sensitive against whole lines of the resource, so "KT" does not
    // match "kt".
    return extension in knownLanguages
  }

  /**
   * @return true if it is possible to redirect completion for the language with [extension] to the mellum-web service
   */
  @Deprecated(message = "Should be removed after updating library where [ai.grazie.gen.tasks.code.complete.mellum.CodeCompleteMellumTaskParams] is defined")
  @ApiStatus.ScheduledForRemoval
  fun isLanguageSupportedByMellumWeb(extension: String): Boolean = extension in mellumWebLanguages

  private fun loadKnownLanguages(): Set<String> = try {
    // A missing resource yields an empty set without logging; only read failures are logged.
    classLoader.getResourceAsStream(KNOWN_LANGUAGES_RESOURCE)?.use { BufferedReader(InputStreamReader(it)).lines().toList().toSet() } ?: emptySet()
  }
  catch (e: Exception) {
    MLCompletionLogger(Logger.getInstance(MellumRouting::class.java), MLCompletionLogger.FeatureType.Completion).error(e)
    emptySet()
  }

  private fun loadMellumWebLanguages(): Set<String> = try {
    classLoader.getResourceAsStream(MELLUM_WEB_LANGUAGES_RESOURCE)?.use { BufferedReader(InputStreamReader(it)).lines().toList().toSet() } ?: emptySet()
  }
  catch (e: Exception) {
    MLCompletionLogger(Logger.getInstance(MellumRouting::class.java), MLCompletionLogger.FeatureType.Completion).error(e)
    emptySet()
  }

  /**
   * Resources are resolved by this class's loader, so the files must ship beside it.
   */
  private val classLoader: ClassLoader get() = MellumRouting::class.java.classLoader
}

private const val KNOWN_LANGUAGES_RESOURCE = "known_languages.txt"

private const val MELLUM_WEB_LANGUAGES_RESOURCE = "mellum-web-extensions.txt"
