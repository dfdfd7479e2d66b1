/*
 * Wraps a flow of editor places as a flow of context items. Nothing runs until collected; each
 * collection subscribes to the source flow once. The actual per-place work lives in a separate
 * collector object that receives the downstream collector plus the shared places, chunk source,
 * configuration and file.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration

import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.psi.PsiFile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentLocationsContextCollectorRetrieveChunksInlinedMapNotNullClosure(
    private val thisUnsafeTransform: Flow<IdeDocumentHistoryImpl.PlaceInfo>,
    private val thisRetrieveChunks: Collection<IdeDocumentHistoryImpl.PlaceInfo>,
    private val recentLocations: RecentLocationsContextCollector,
    private val configuration: FullLineRagStrategyConfiguration,
    private val file: PsiFile,
) : Flow<ContextItem> {
    /**
     * Each call builds a fresh per-item collector, so no state is shared between separate
     * collections of this flow.
     */
    override suspend fun collect(collector: FlowCollector<ContextItem>) {
        thisUnsafeTransform.collect(
            RecentLocationsContextCollectorRetrieveChunksInlinedMapNotNullClosure1x2(
                collector,
                thisRetrieveChunks,
                recentLocations,
                configuration,
                file
            )
        )
    }
}
