/*
 * Maps recent editor places to context items. For each place it reads a chunk with the chunk
 * closure over the same places, configuration and file, then emits it, labelled Recent and File
 * with the place's file path, to the downstream collector.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reads the chunk around each place and passes it on as a context item; places with no chunk are skipped.
 */
class RecentLocationsContextCollectorRetrieveChunksInlinedMapNotNullClosure1x2(
  private val collector: FlowCollector<ContextItem>,
  private val places: Collection<IdeDocumentHistoryImpl.PlaceInfo>,
  private val recentLocations: RecentLocationsContextCollector,
  private val configuration: FullLineRagStrategyConfiguration,
  private val file: PsiFile,
) : FlowCollector<IdeDocumentHistoryImpl.PlaceInfo> {
  override suspend fun emit(value: IdeDocumentHistoryImpl.PlaceInfo) {
    // A null chunk returns early, so that place gives no item and the next place is handled as
    // usual.
    val chunk = RecentLocationsContextCollectorRetrieveChunksClosure2x1(value, places, recentLocations, configuration, file)() ?: return
    collector.emit(ContextItem("Recent", "File", value.file.path, chunk))
  }
}
