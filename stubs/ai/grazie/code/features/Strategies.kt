// Stand-in for the vendor's context-collection library: picks the chunks of the project's files that share the most words with the lines before the caret.
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.files.model.LanguageSet
import ai.grazie.model.nlp.encoder.TextEncoder
import kotlin.time.Duration

/** Where the context comes from: the file system, the open editors and the documents of the project. */
interface CodeFileSystem<P> {
  fun read(path: P): String?
  fun extension(path: P): String?
}

interface CodeWorkspace<P> {
  fun files(): List<P>
}

interface CodeDocuments<P> {
  fun text(path: P): String?
}

interface CodeLanguages

interface CodeEditorActivity<P> {
  fun recentFiles(): List<P>
}

enum class ContextItemType { CHUNK, FILE }

class CollectedContextItem<P>(val origin: String, val type: ContextItemType, val path: P, val content: String)

interface ContextCollectionStrategy<P> {
  suspend fun collectContext(path: P, offset: Int, maxContextSize: Int, timeout: Duration): List<CollectedContextItem<P>>
}

data class FullLineRagStrategyConfiguration(
  val chunkSize: Int = 8,
  val chunkStride: Int = 8,
  val includeChunkContinuationSize: Int = 4,
  val chunksThreshold: Double = 0.1,
  val maxChunksCount: Int = 1024,
  val maxFinalChunksCount: Int = 12,
) {
  /** Lines taken on each side of a place. */
  val windowSize: Int get() = chunkSize
  val maxChunksToRetrieve: Int get() = maxFinalChunksCount

  companion object
}

data class IntersectionOverUnionStrategyConfiguration(
  val chunkSize: Int = 8,
  val chunkStride: Int = 4,
  val chunksThreshold: Double = 0.1,
  val maxFinalChunksCount: Int = 8,
)

/** Chunks of [chunkSize] lines every [stride] lines from the other files, ranked by word overlap with the caret's window. */
class ChunkOverlapStrategy<P>(
  private val origin: String,
  private val candidates: () -> List<P>,
  private val text: (P) -> String?,
  private val chunkSize: Int,
  private val stride: Int,
  private val continuation: Int,
  private val threshold: Double,
  private val maxChunks: Int,
  private val maxFinal: Int,
) : ContextCollectionStrategy<P> {
  override suspend fun collectContext(path: P, offset: Int, maxContextSize: Int, timeout: Duration): List<CollectedContextItem<P>> {
    val own = text(path) ?: return emptyList()
    val query = words(own.take(offset.coerceIn(0, own.length)).lines().takeLast(chunkSize).joinToString("\n"))
    if (query.isEmpty()) return emptyList()
    val scored = mutableListOf<Pair<Double, CollectedContextItem<P>>>()
    for (candidate in candidates()) {
      if (candidate == path) continue
      val lines = text(candidate)?.lines() ?: continue
      var start = 0
      while (start < lines.size && scored.size < maxChunks) {
        val chunk = lines.subList(start, minOf(lines.size, start + chunkSize + continuation)).joinToString("\n")
        val chunkWords = words(lines.subList(start, minOf(lines.size, start + chunkSize)).joinToString("\n"))
        val score = chunkWords.intersect(query).size.toDouble() / chunkWords.union(query).size.coerceAtLeast(1)
        if (score >= threshold) scored += score to CollectedContextItem(origin, ContextItemType.CHUNK, candidate, chunk)
        start += stride.coerceAtLeast(1)
      }
    }
    var size = 0
    return scored.sortedByDescending { it.first }.map { it.second }.take(maxFinal)
      .takeWhile { size += it.content.length; size <= maxContextSize }
  }

  private fun words(text: String): Set<String> = WORD.findAll(text).map { it.value }.toSet()

  private companion object {
    val WORD = Regex("""[\p{L}_][\p{L}\p{N}_]*""")
  }
}

fun <P> fullLineRagStrategy(
  languages: LanguageSet,
  languageProvider: CodeLanguages,
  fileSystem: CodeFileSystem<P>,
  workspace: CodeWorkspace<P>,
  activityProvider: CodeEditorActivity<P>,
  documentProvider: CodeDocuments<P>,
  encoder: TextEncoder,
  configuration: FullLineRagStrategyConfiguration,
): ContextCollectionStrategy<P> = ChunkOverlapStrategy(
  "FullLineRag",
  { (activityProvider.recentFiles() + workspace.files()).distinct().filter { fileSystem.extension(it) in languages } },
  { documentProvider.text(it) ?: fileSystem.read(it) },
  configuration.chunkSize, configuration.chunkStride, configuration.includeChunkContinuationSize,
  configuration.chunksThreshold, configuration.maxChunksCount, configuration.maxFinalChunksCount,
)

fun <P> intersectionOverUnionStrategy(
  languages: LanguageSet,
  languageProvider: CodeLanguages,
  fileSystem: CodeFileSystem<P>,
  workspace: CodeWorkspace<P>,
  documentProvider: CodeDocuments<P>,
  configuration: IntersectionOverUnionStrategyConfiguration,
): ContextCollectionStrategy<P> = ChunkOverlapStrategy(
  "IntersectionOverUnion",
  { workspace.files().filter { fileSystem.extension(it) in languages } },
  { documentProvider.text(it) ?: fileSystem.read(it) },
  configuration.chunkSize, configuration.chunkStride, 0, configuration.chunksThreshold, Int.MAX_VALUE, configuration.maxFinalChunksCount,
)
