/*
 * Binds shared context collectors to C#. The RAG and overlap strategies are built for the C#
 * language set, the recent-files collector takes no language, and File uses the empty collector.
 */
package com.intellij.ml.llm.rider.csharp.completion

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

/**
 * The set is created when the enum constants first read it. Its one language, named CSharp, covers
 * only the cs extension.
 */
private val csharpLanguages by lazy {
  LanguageSet.of(Language("CSharp", setOf("cs")))
}

/**
 * Context strategies of C# cloud completion, chosen by name or id; File adds no context.
 */
internal enum class CsharpContext(collector: ContextCollector) : ContextCollector by collector {
  Rag(CodeEngineCommonStrategies.fullLineRag(csharpLanguages)),
  Iou(CodeEngineCommonStrategies.intersectionOverUnion(csharpLanguages)),
  File(ContextCollector.EMPTY),
  Recent(RecentlyViewedContextCollector)
}
