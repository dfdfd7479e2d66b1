package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.github.benmanes.caffeine.cache.Cache
import com.intellij.ml.inline.completion.impl.cache.Caching
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration
import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.privacy.CompletionPrivacyUtils
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take

/**
 * Shared cache of places keyed by string. It takes the arguments 8 and 60 * 24 as given.
 */
internal val cache: Cache<String, IdeDocumentHistoryImpl.PlaceInfo> = Caching.default(8, 60 * 24)

private const val MAX_FILES = 12
private const val EOL = "\n"

/**
 * Collects +/- [FullLineRagStrategyConfiguration.windowSize] lines around the recently edited lines in the recently opened files
 * */
class RecentLocationsContextCollector @JvmOverloads constructor(val configuration: FullLineRagStrategyConfiguration = with(
  FullLineRagStrategyConfiguration
) { custom() }) : ContextCollector {

  override val maxFiles: Int = MAX_FILES
  override val id: String
    get() = "RecentLocationsContextCollector"


  override suspend fun collect(request: CloudCompletionRequest): Flow<ContextItem> {
    val currentFile = request.parameters.file
    val recentFiles: List<IdeDocumentHistoryImpl.PlaceInfo> = getRecentPlaces(currentFile, maxFiles)

    return retrieveChunks(recentFiles, configuration, currentFile)

  }

  private suspend fun getRecentPlaces(
    file: PsiFile,
    limit: Int
  ): List<IdeDocumentHistoryImpl.PlaceInfo>  = readAction {
    update(cache, file)
      .asMap()
      .values
      .filter { it.file.isValid }
      .filter { it.file != file.virtualFile && it.caretPosition != null && it.caretPosition!!.isValid }
      .filter { !CompletionPrivacyUtils.isIgnored(it.file, file.project) }
      .sortedByDescending { it.timeStamp }
      .take(limit)
  }

  /** Update the cache with new places, keeping only the most recent one for each file. */
  private fun update(
    cache: Cache<String, IdeDocumentHistoryImpl.PlaceInfo>,
    file: PsiFile,
  ): Cache<String, IdeDocumentHistoryImpl.PlaceInfo> {
    val history = IdeDocumentHistory.getInstance(file.project)
    // Only places newer than the newest cached entry are merged; an empty cache falls back to 0L,
    // so every history place is taken.
    val timestampAtLastUpdate = cache.asMap().values.maxOfOrNull { it.timeStamp } ?: 0L
    val allPlaces = history.forwardPlaces +
                    history.backPlaces +
                    history.changePlaces
    // Sorting newest-first before distinctBy keeps only the most recent place for each file.
    val newPlaces = allPlaces
      .filter { it.timeStamp > timestampAtLastUpdate }
      .sortedByDescending { it.timeStamp }
      .distinctBy { it.file }

    // Inserting oldest-first lets a later put for the same path overwrite an earlier one, so the
    // newest place wins.
    newPlaces.reversed().forEach {
      cache.put(it.file.path, it)
    }
    return cache
  }

  // Chunks that come back null are dropped before take, so they do not count toward
  // maxChunksToRetrieve.
  private suspend fun retrieveChunks(
    chunks: Collection<IdeDocumentHistoryImpl.PlaceInfo>, configuration: FullLineRagStrategyConfiguration,
    file: PsiFile,
  ): Flow<ContextItem> =
    chunks
      .asFlow()
      .mapNotNull { placeInfo ->
        readAction(placeInfo.chunkReader(chunks, configuration, file))?.let { chunk ->
          ContextItem("Recent", "File", placeInfo.file.path, chunk)
        }
      }
      .take(configuration.maxChunksToRetrieve)


  private fun IdeDocumentHistoryImpl.PlaceInfo.chunkReader(
    chunks: Collection<IdeDocumentHistoryImpl.PlaceInfo>,
    configuration: FullLineRagStrategyConfiguration,
    file: PsiFile,
  ): () -> String? = {
    val caret = caretPosition
    if ((caret == null) || !caret.isValid) {
      // A caret that became invalid after the places were collected yields no chunk, and that file
      // is skipped.
      null
    } else {
      val document = caret.document
      // Snapping to the line start keeps the window aligned to whole lines.
      val positionOffset: Int = document.getLineStartOffset(document.getLineNumber(caret.startOffset))

      document.immutableCharSequence.toString().getChunk(positionOffset, configuration.windowSize)
    }
  }

  @JvmName("getChunkOf")
  internal fun getChunk(text: String, offset: Int, nLines: Int): String = text.getChunk(offset, nLines)

  internal fun String.getChunk(offset: Int, nLines: Int): String {
    val lineStart = skipLines(offset, nLines, forward = false)
    val lineEnd = skipLines(offset, nLines, forward = true).coerceAtMost(length)
    return substring(lineStart.coerceAtLeast(0), lineEnd)
  }

  /** Skips [n] lines from [offset] forwards or backwards.
   * If there are fewer than [n] lines accessible, returns the last index that was reached.
   */
  private fun String.skipLines(offset: Int, n: Int, forward: Boolean): Int {
    var index = offset
    // n + 1 steps are needed because the first step only reaches the newline bordering the current
    // line. For "a\nb\nc\nd\ne", offset 4 and n = 1, backward gives 1 and forward gives 7, so the
    // chunk is "\nb\nc\nd".
    repeat(n + 1) {
      val lineIndex = if (forward) {
        indexOf("\n", index + 1)
          .takeIf { it != -1 } ?: return index
      } else {
        lastIndexOf("\n", index - 1)
          .takeIf { it != -1 } ?: return index
      }
      index = lineIndex
    }
    return index
  }
}
