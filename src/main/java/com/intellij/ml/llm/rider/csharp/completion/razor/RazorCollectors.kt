/*
 * Binds shared context collectors to Razor. The RAG and overlap strategies are built for the Razor
 * language set, the recent-files collector takes no language, and File uses the empty collector.
 */
package com.intellij.ml.llm.rider.csharp.completion.razor

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

/**
 * The set is created when the enum constants first read it. Its one Razor language covers both the
 * cshtml and razor extensions.
 */
private val razorLanguages by lazy {
  LanguageSet.of(Language("Razor", setOf("cshtml", "razor")))
}

/**
 * Context strategies of Razor cloud completion, chosen by name or id; File adds no context.
 */
internal enum class RazorCollectors(collector: ContextCollector) : ContextCollector by collector {
  Rag(CodeEngineCommonStrategies.fullLineRag(razorLanguages)),
  Iou(CodeEngineCommonStrategies.intersectionOverUnion(razorLanguages)),
  File(ContextCollector.EMPTY),
  Recent(RecentlyViewedContextCollector)
}
