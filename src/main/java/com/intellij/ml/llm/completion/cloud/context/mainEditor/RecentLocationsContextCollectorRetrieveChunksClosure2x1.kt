/*
 * Turns one recorded editor place into a text chunk around its caret, giving null when the place
 * lacks a caret or its file cannot be resolved.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.code.features.common.completion.context.strategy.FullLineRagStrategyConfiguration

import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl
import com.intellij.psi.PsiFile

internal class RecentLocationsContextCollectorRetrieveChunksClosure2x1(
    private val placeInfo: IdeDocumentHistoryImpl.PlaceInfo,
    private val places: Collection<IdeDocumentHistoryImpl.PlaceInfo>,
    private val recentLocations: RecentLocationsContextCollector,
    private val configuration: FullLineRagStrategyConfiguration,
    private val file: PsiFile
) : () -> String? {
    override fun invoke(): String? {
        // Places without a caret have no anchor for a chunk, so they yield null.
        val caretPosition = placeInfo.caretPosition ?: return null
        val caretOffset = caretPosition.startOffset
        val psiFile =
            places.runCatching { file.manager.findFile(placeInfo.file)}
                .getOrNull() ?: return null
        val text = psiFile.fileDocument.text
        // The chunk is cut from the whole document text, centred on the caret offset, with the
        // configured size.
        return recentLocations.getChunk(text, caretOffset, configuration.chunkSize)
    }
}
