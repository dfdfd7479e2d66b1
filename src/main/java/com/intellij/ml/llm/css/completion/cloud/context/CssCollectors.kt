/*
 * Binds shared context collectors to CSS. The RAG and overlap strategies are built for the CSS
 * language set, the recent-files collector takes no language, and File uses the empty collector.
 */
package com.intellij.ml.llm.css.completion.cloud.context

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

/**
 * The set is created when first read, which happens as the enum constants are initialized. Its one
 * language covers the extensions css, scss, sass and less.
 */
private val cssLanguages by lazy {
  LanguageSet.of(Language("CSS", setOf("css", "scss", "sass", "less")))
}

/**
 * Context strategies of CSS cloud completion, chosen by name or id; File adds no context.
 */
internal enum class CssCollectors(collector: ContextCollector) : ContextCollector by collector {
  Rag(CodeEngineCommonStrategies.fullLineRag(cssLanguages)),
  Iou(CodeEngineCommonStrategies.intersectionOverUnion(cssLanguages)),
  File(ContextCollector.EMPTY),
  Recent(RecentlyViewedContextCollector)
}
