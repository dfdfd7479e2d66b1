// Stand-in for the vendor's repository map library: the files of a project and the elements they refer to; context from the files that share the most words.
package ai.jetbrains.code.features.repomap.completion.context.strategy

import ai.grazie.code.features.common.completion.context.strategy.ChunkOverlapStrategy
import ai.grazie.code.features.common.completion.context.strategy.CodeDocuments
import ai.grazie.code.features.common.completion.context.strategy.CodeFileSystem
import ai.grazie.code.features.common.completion.context.strategy.CodeWorkspace
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.jetbrains.code.features.repomap.RepoMap

data class SimilarPlacesByRepomapStrategyConfiguration(val chunkSize: Int = 8, val maxFinalChunksCount: Int = 8)

fun <P, E> similarPlacesByRepomapStrategy(
  fileSystem: CodeFileSystem<P>,
  workspace: CodeWorkspace<P>,
  repoMapProvider: () -> RepoMap<P, E>,
  documentProvider: CodeDocuments<P>,
  configuration: SimilarPlacesByRepomapStrategyConfiguration,
): ContextCollectionStrategy<P> = ChunkOverlapStrategy(
  "Repomap",
  { repoMapProvider().files().ifEmpty { workspace.files() } },
  { documentProvider.text(it) ?: fileSystem.read(it) },
  configuration.chunkSize, configuration.chunkSize, 0, 0.1, Int.MAX_VALUE, configuration.maxFinalChunksCount,
)
