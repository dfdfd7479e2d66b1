/*
 * Exposes four RBS completion context collectors as enum constants, each forwarding every
 * ContextCollector call to the collector given to its constructor.
 */
package com.intellij.ml.llm.rbs.completion.context

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

/**
 * Built on first access, so the RBS language set is created once and shared by the retrieval and
 * overlap strategies.
 */
private val rbsLanguages by lazy {
  LanguageSet.of(Language.createLanguage("RBS"))
}

internal enum class RbsCollectors(collector: ContextCollector) : ContextCollector by collector {
  Rag(CodeEngineCommonStrategies.fullLineRag(rbsLanguages)),
  Iou(CodeEngineCommonStrategies.intersectionOverUnion(rbsLanguages)),
  File(ContextCollector.EMPTY),
  Recent(RecentlyViewedContextCollector)
}
