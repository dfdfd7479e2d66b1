/*
 * Binds shared context collectors to Go. The RAG and overlap strategies are built for the Go
 * language set, the recent-files collector takes no language, and File uses the empty collector.
 */
package com.intellij.ml.llm.go.completion.cloud.context

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import com.intellij.ml.llm.completion.cloud.context.mainEditor.CodeEngineCommonStrategies
import com.intellij.ml.llm.completion.cloud.context.mainEditor.ContextCollector
import com.intellij.ml.llm.completion.cloud.context.mainEditor.RecentlyViewedContextCollector

/**
 * Unlike the CSS and C# sets, this language is made with Language.createLanguage from its name
 * alone, and no extension list is given here.
 */
private val goLanguages by lazy {
  LanguageSet.of(Language.createLanguage("Go"))
}

/**
 * Context strategies of Go cloud completion, chosen by name or id; File adds no context.
 */
internal enum class GoCollectors(collector: ContextCollector) : ContextCollector by collector {
  Rag(CodeEngineCommonStrategies.fullLineRag(goLanguages)),
  Iou(CodeEngineCommonStrategies.intersectionOverUnion(goLanguages)),
  File(ContextCollector.EMPTY),
  Recent(RecentlyViewedContextCollector)
}
